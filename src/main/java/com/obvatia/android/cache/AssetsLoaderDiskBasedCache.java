package com.obvatia.android.cache;

import com.android.volley.a_2;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * When the disk cache has no entry for a key, a matching bundled asset is served instead.
 */
public class AssetsLoaderDiskBasedCache extends DiskBasedCache {

    private AssetsLoader assetsLoader;

    public AssetsLoaderDiskBasedCache(File rootDirectory, AssetsLoader assetsLoader) {
        super(rootDirectory);
        this.assetsLoader = assetsLoader;
    }

    @Override
    public synchronized a_2.a_3 get(String key) {
        a_2.a_3 entry = super.get(key);
        if (entry == null) {// try assets directory if not found in disk based cache
            entry = getEntryFromAssets(key);
        }
        if (entry != null && entry.g != null) {
            // The Expires header is looked up in the map g, which asset entries always carry.
            String expires = entry.g.get("Expires");
            // the Expires header may contain a double space before GMT
            if (expires != null && expires.matches("^.+[0-9]  GMT$") && 0L == entry.e) {
                // remove also one of the redundant spaces in UTC date string
                expires = expires.substring(0, expires.length() - 4);
                // Only when field e is still 0. Dropping the last 4 characters removes " GMT" and
                // keeps one space, so "12:00:00  GMT" becomes "12:00:00 GMT".
                entry.e = HttpHeaderParser.parseDateAsEpoch(expires + "GMT");
            }
        }
        return entry;
    }

    private a_2.a_3 getEntryFromAssets(String key) {
        a_2.a_3 entry = null;
        if (assetsLoader != null) {
            byte[] data = assetsLoader.readOfflineFile(key);
            if (data != null) {
                entry = new a_2.a_3();
                Map<String, String> initialData = new HashMap<>();
                // Asset entries are always served as UTF-8 JSON and marked with X-OfflineRequest
                // so that consumers can tell them apart.
                initialData.put("Content-Type", "application/json; charset=UTF-8");
                initialData.put("X-OfflineRequest", "true");
                entry.a = data;
                // Every asset entry gets the same getBuildDate value, whatever the file.
                entry.c = assetsLoader.getBuildDate();
                entry.g = initialData;
            }
        }
        return entry;
    }
}
