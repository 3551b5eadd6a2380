/*
 * Stand-in for the document server's client library (not to be had): a file held in memory,
 * with its name and MIME type.
 */
package org.renterio.ecm.automation.client.model;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class Blob {

    private final String fileName;
    private final String mimeType;
    private final byte[] bytes;

    public Blob(String fileName, String mimeType, byte[] bytes) {
        this.fileName = fileName;
        this.mimeType = mimeType;
        this.bytes = bytes;
    }

    public String getFileName() {
        return fileName;
    }

    public String getMimeType() {
        return mimeType;
    }

    public byte[] getBytes() {
        return bytes.clone();
    }

    public InputStream getStream() {
        return new ByteArrayInputStream(bytes);
    }
}
