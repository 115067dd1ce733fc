/*
 * Serves bundled asset files as byte arrays for URLs that match a regular expression. The whole
 * URL must match the filter; the replacement string then rewrites it into an asset path, which is
 * opened and read fully into memory. getBuildDate supplies a fixed timestamp for callers that need
 * a date for this bundled content.
 */
package com.obvatia.android.cache;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AssetsLoader {

    private long buildDate;
    protected Pattern uriFilter;
    protected String uriReplacement;
    private Context context;

    public AssetsLoader(Context context, Pattern uriFilter, String uriReplacement) {
        this.context = context;
        this.uriFilter = uriFilter;
        this.uriReplacement = uriReplacement;
    }

    /**
     * Returns null when the URL does not match the filter or the asset cannot be opened or read;
     * otherwise returns the full file contents.
     */
    public byte[] readOfflineFile(String originalUrl) {
        byte[] data = null;
        String assetPath = getAssetPath(originalUrl);
        try {
            if (assetPath != null) {
                InputStream instream = context.getAssets().open(assetPath);
                try {
                    data = readBytes(instream);
                } finally {
                    instream.close();
                }
            }
        } catch (IOException ex) {
            return null;
        }
        return data;
    }

    private String getAssetPath(String pUrl) {
        Matcher matcher = uriFilter.matcher(pUrl);
        // matches() needs the entire URL to match, so a partial match yields null rather than a
        // rewritten path.
        return matcher.matches() ? matcher.replaceAll(uriReplacement) : null;
    }

    private byte[] readBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        int bufferSize = 65535;
        byte[] buffer = new byte[bufferSize];
        int len;
        // A read may return fewer bytes than the buffer holds, so only the first len bytes are
        // copied on each pass.
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }
        byteBuffer.flush();
        byte[] data = byteBuffer.toByteArray();
        return data;
    }

    public long getBuildDate() {
        // Zero means unset, so the constant is assigned on first call and reused afterwards.
        if (0 == buildDate) {
            buildDate = 1487080025909L;
        }
        return buildDate;
    }
}
