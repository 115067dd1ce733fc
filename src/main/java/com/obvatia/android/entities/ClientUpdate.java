/*
 * Decides whether a client needs an update: it does when any range pair contains both the api
 * value and the version code.
 */
package com.obvatia.android.entities;

import java.util.List;

public class ClientUpdate {
    List<UpdateRange> updateRanges;

    public boolean needsUpdate(long api,  long versionCode) {
        for(UpdateRange updateRange : updateRanges) {
            if(updateRange.contains(api, versionCode)) {
                return true;
            }
        }
        return false;
    }

    public class UpdateRange {
        private Range api;
        private Range version;

        public boolean contains(long api, long versionCode) {
            return this.api.isInRange(api) && this.version.isInRange(versionCode);
        }
    }

    public class Range {
        private long from;
        private long to;

        /**
         * Both ends are inclusive, so from 3 to 5 accepts 3, 4 and 5, and a from greater than to
         * accepts nothing.
         */
        public boolean isInRange(long value) {
            return from <= value && value <= to;
        }
    }

}
