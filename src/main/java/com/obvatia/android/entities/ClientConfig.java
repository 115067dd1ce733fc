/*
 * Holds client configuration: a reset date string, a map of named Boolean arrays, and an update
 * notice. Update carries display texts and two optional ClientUpdate rules. Each has-check returns
 * false when its rule is absent, and otherwise asks the rule whether the given api value and
 * version code fall in one of its ranges.
 */
package com.obvatia.android.entities;

import java.util.Map;

public class ClientConfig {
    private String lastResetDate;
    private Map<String, Boolean[]> tests;
    private Update update;

    public String getLastResetDate() {
        return lastResetDate;
    }

    public void setLastResetDate(String lastResetDate) {
        this.lastResetDate = lastResetDate;
    }

    public Map<String, Boolean[]> getTests() {
        return tests;
    }

    public void setTests(Map<String, Boolean[]> tests) {
        this.tests = tests;
    }

    public Update getUpdate() {
        return update;
    }

    public void setUpdate(Update update) {
        this.update = update;
    }


    public static class Update {
        private String title;
        private String text;
        private String mandatoryText;

        private com.obvatia.android.entities.ClientUpdate requiredUpdate;

        private com.obvatia.android.entities.ClientUpdate optionalUpdate;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getText() {
            return text;
        }

        public String getMandatoryText() {
            return mandatoryText;
        }

        /**
         * The mandatory and optional checks are independent, so a caller may see both return true
         * for the same api value and version.
         */
        public boolean hasMandatoryUpdate(long api, long versionCode) {
            return requiredUpdate != null && requiredUpdate.needsUpdate(api, versionCode);
        }

        public boolean hasOptionalUpdate(long api, long versionCode) {
            return optionalUpdate != null && optionalUpdate.needsUpdate(api, versionCode);
        }

    }

}
