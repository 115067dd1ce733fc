/*
 * Builds a multipart/form-data body in memory. Each addPart appends one part framed by a random
 * boundary, getContentType gives the header that names that boundary, and writeTo copies the
 * buffered parts and adds the closing delimiter. Parts must be added before writeTo, and the
 * buffer is never cleared, so a second writeTo writes the same bytes again.
 */
package com.obvatia.android.dataloader;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * A multipart/form-data body built from text fields and files.
 */
public class SimpleMultipartEntity {
    private static final String CRLF = "\r\n";

    /**
     * Four dashes plus a dashless UUID give a 36-character boundary that is unlikely to occur
     * inside field or file content.
     */
    private final String boundary = "----" + UUID.randomUUID().toString().replace("-", "");
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public void addPart(String name, String value) throws IOException {
        writePartHeader("Content-Disposition: form-data; name=\"" + name + "\"" + CRLF
                + "Content-Type: text/plain; charset=UTF-8" + CRLF);
        // Values are encoded as UTF-8 to match the charset declared in the part header.
        out.write(value.getBytes("UTF-8"));
        out.write(CRLF.getBytes("UTF-8"));
    }

    public void addPart(String name, File file) throws IOException {
        writePartHeader("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + file.getName() + "\"" + CRLF
                + "Content-Type: application/octet-stream" + CRLF);
        // The file is copied in 4096-byte chunks into the buffer, so the whole file is held in
        // memory; the stream is closed even when a read throws.
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
        }
        out.write(CRLF.getBytes("UTF-8"));
    }

    private void writePartHeader(String headers) throws IOException {
        // A delimiter line, then the headers, then a blank line; every header string passed here
        // already ends in CRLF, so the extra CRLF makes the blank line.
        out.write(("--" + boundary + CRLF + headers + CRLF).getBytes("UTF-8"));
    }

    public Header getContentType() {
        return new BasicHeader("Content-Type", "multipart/form-data; boundary=" + boundary);
    }

    public void writeTo(OutputStream outputStream) throws IOException {
        out.writeTo(outputStream);
        // The closing delimiter, with its two trailing dashes, is written only here, after all
        // parts.
        outputStream.write(("--" + boundary + "--" + CRLF).getBytes("UTF-8"));
    }
}
