/*
 * Volley disk cache that falls back to bundled assets when a key is not cached on disk. Entries
 * found in assets are built with JSON headers and an offline marker. Every returned entry with an
 * Expires header ending in a digit, two spaces and GMT, and with a zero ttl, gets its ttl parsed
 * from a repaired header.
 */
package com.obvatia.android.cache;

import com.android.volley.Cache;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class AssetsLoaderDiskBasedCache extends DiskBasedCache {

    private AssetsLoader assetsLoader;

    public AssetsLoaderDiskBasedCache(File rootDirectory, AssetsLoader assetsLoader) {
        super(rootDirectory);
        this.assetsLoader = assetsLoader;
    }

    @Override
    public synchronized Cache.Entry get(String key) {
        Cache.Entry entry = super.get(key);
        if (entry == null) {// try assets directory if not found in disk based cache
            entry = getEntryFromAssets(key);
        }
        if (entry != null && entry.responseHeaders != null) {
            String expires = entry.responseHeaders.get("Expires");
            // the Expires header may contain a double space before GMT
            if (expires != null && expires.matches("^.+[0-9]  GMT$") && 0L == entry.ttl) {
                // remove also one of the redundant spaces in UTC date string
                expires = expires.substring(0, expires.length() - 4);
                // Example: a header ending in "05  GMT" loses its last four characters " GMT",
                // leaving "05 ", and appending "GMT" gives "05 GMT".
                entry.ttl = HttpHeaderParser.parseDateAsEpoch(expires + "GMT");
            }
        }
        return entry;
    }

    /**
     * Returns null when there is no loader or the key does not map to a readable asset.
     */
    private Cache.Entry getEntryFromAssets(String key) {
        Cache.Entry entry = null;
        if (assetsLoader != null) {
            // The cache key is used as the URL matched against the loader's filter.
            byte[] data = assetsLoader.readOfflineFile(key);
            if (data != null) {
                entry = new Cache.Entry();
                Map<String, String> initialData = new HashMap<>();
                initialData.put("Content-Type", "application/json; charset=UTF-8");
                initialData.put("X-OfflineRequest", "true");
                entry.data = data;
                // The asset entry's server date comes from the loader's fixed build timestamp.
                entry.serverDate = assetsLoader.getBuildDate();
                entry.responseHeaders = initialData;
            }
        }
        return entry;
    }
}
