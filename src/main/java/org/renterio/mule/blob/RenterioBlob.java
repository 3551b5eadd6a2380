/*
 * Builds a Blob from bytes and fills in a MIME type when none is given: first from the file name's
 * extension, then by sniffing the content's leading bytes, and otherwise application/octet-stream.
 */
package org.renterio.mule.blob;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLConnection;

import org.renterio.ecm.automation.client.model.Blob;

public class RenterioBlob extends Blob {

    public RenterioBlob(String fileName, String mimeType, byte[] bytes) throws IOException {
        super(fileName, mimeType != null ? mimeType : guessMimeType(fileName, bytes), bytes);
    }

    private static String guessMimeType(String fileName, byte[] bytes) throws IOException {
        String type = fileName != null ? URLConnection.guessContentTypeFromName(fileName) : null;
        if (type == null) {
            // ByteArrayInputStream supports mark and reset, which the content sniffer needs in
            // order to look ahead in the bytes.
            type = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(bytes));
        }
        return type != null ? type : "application/octet-stream";
    }
}
