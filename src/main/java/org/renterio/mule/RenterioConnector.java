/*
 * Adds connection handling and querying to the document service and supplies static helpers that
 * convert between blobs, files, streams, strings and plain maps. connect builds the session that
 * the inherited operations use, so it must run after setServerUrl and before any operation;
 * disconnect closes the session and drops it. Generic calls go through runOperation, which
 * getAsBlob and getAsStream build on. listenToEvents passes server events to a callback, filtered
 * by event name.
 */
package org.renterio.mule;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import org.apache.commons.io.IOUtils;
import org.mule.api.callback.SourceCallback;
import org.renterio.ecm.automation.client.Session;
import org.renterio.ecm.automation.client.model.Blob;
import org.renterio.ecm.automation.client.model.Document;
import org.renterio.ecm.automation.client.model.Documents;
import org.renterio.ecm.automation.client.model.RecordSet;
import org.renterio.mule.blob.RenterioBlob;

public class RenterioConnector extends BaseDocumentService {

    private String serverUrl;
    private String username;

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public void connect(String username, String password) {
        // serverUrl is read only here, so it must be set first; a later setServerUrl does not
        // change an open session.
        session = new Session(serverUrl, username, password);
        this.username = username;
    }

    public void disconnect() {
        if (session != null) {
            session.close();
        }
        // Clearing the field makes isConnected return false and turns a second disconnect into a
        // no-op.
        session = null;
    }

    public boolean isConnected() {
        return session != null;
    }

    public String connectionId() {
        // Joins the last connected username and the server URL with "@"; before connect the
        // username part reads "null".
        return username + "@" + serverUrl;
    }

    public Documents query(String query, Integer page, Integer pageSize, List<String> queryParams, List<String> sortInfo) throws Exception {
        // Queries have no input document, so the input is null; page, pageSize, queryParams and
        // sortInfo are always put in the map, even when null.
        return (Documents) run("Document.Query", null, "query", query, "page", page, "pageSize", pageSize, "queryParams", queryParams, "sortInfo", sortInfo);
    }

    public RecordSet queryAndFetch(String query, Integer page, Integer pageSize, List<String> queryParams, List<String> sortInfo) throws Exception {
        return (RecordSet) run("Resultset.Query", null, "query", query, "page", page, "pageSize", pageSize, "queryParams", queryParams, "sortInfo", sortInfo);
    }

    public Documents pageProvider(String pageProviderName, Integer page, Integer pageSize, List<String> queryParams, List<String> sortInfo) throws Exception {
        return (Documents) run("Document.PageProvider", null, "providerName", pageProviderName, "page", page, "pageSize", pageSize, "queryParams", queryParams, "sortInfo", sortInfo);
    }

    public Object runOperation(String operationId, Object input, Map<String, Object> params) throws Exception {
        // Unlike run, this uses the caller's map as given; a null map is replaced by an empty one,
        // so the session always receives a map.
        return session.execute(operationId, input, params != null ? params : Collections.<String, Object>emptyMap());
    }

    public InputStream getAsStream(String operationId, Object input, Map<String, Object> params) throws Exception {
        return getAsBlob(operationId, input, params).getStream();
    }

    public Blob getAsBlob(String operationId, Object input, Map<String, Object> params) throws Exception {
        // If the operation returns something other than a Blob, this cast throws
        // ClassCastException, and getAsStream fails the same way.
        return (Blob) runOperation(operationId, input, params);
    }

    public void listenToEvents(final List<String> events, final SourceCallback callback) {
        session.listen(new BiConsumer<String, Document>() {
            public void accept(String event, Document doc) {
                // A null or empty events list lets every event through; otherwise only the listed
                // names reach the callback.
                if (events == null || events.isEmpty() || events.contains(event)) {
                    try {
                        callback.process(doc, Collections.<String, Object>singletonMap("event", event));
                    } catch (Exception e) {
                        // accept cannot throw checked exceptions, so a callback failure is
                        // rethrown wrapped in IllegalStateException.
                        throw new IllegalStateException(e);
                    }
                }
            }
        });
    }

    public static File blobToFile(Blob blob) throws Exception {
        // With a file name, only its last path element is kept and placed in a new temp directory,
        // so "in/report.pdf" becomes report.pdf there; without a name, createTempFile picks a name
        // ending in ".tmp".
        File file = blob.getFileName() != null
                ? new File(Files.createTempDirectory("renterio").toFile(), new File(blob.getFileName()).getName())
                : File.createTempFile("renterio", null);
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(blob.getBytes());
        } finally {
            out.close();
        }
        return file;
    }

    public static Map<String, Object> documentToMap(Document document) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        map.put("id", document.getId());
        map.put("path", document.getPath());
        map.put("type", document.getType());
        map.put("state", document.getState());
        map.put("lockOwner", document.getLockOwner());
        // Properties are added after the fixed keys, so a property named "id" or "path" overwrites
        // that entry, while LinkedHashMap keeps the fixed keys first in iteration order.
        map.putAll(document.getProperties());
        return map;
    }

    public static List<Map<String, Object>> documentsToListOfMap(Documents documents) {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (Document document : documents) {
            list.add(documentToMap(document));
        }
        return list;
    }

    public static RenterioBlob fileToBlob(Object file) throws Exception {
        if (file instanceof File) {
            // A File keeps its name, which drives the MIME guess; streams and byte arrays have no
            // name, so their type is guessed from their content.
            return new RenterioBlob(((File) file).getName(), null, Files.readAllBytes(((File) file).toPath()));
        }
        if (file instanceof InputStream) {
            try {
                return new RenterioBlob(null, null, IOUtils.toByteArray((InputStream) file));
            } finally {
                ((InputStream) file).close();
            }
        }
        if (file instanceof byte[]) {
            return new RenterioBlob(null, null, (byte[]) file);
        }
        throw new IllegalArgumentException("Cannot make a blob of " + file.getClass().getName());
    }

    public static RenterioBlob stringToBlob(String text) throws Exception {
        // Text is encoded as UTF-8 and labelled text/plain, so no MIME guessing takes place.
        return new RenterioBlob(null, "text/plain", text.getBytes(StandardCharsets.UTF_8));
    }
}
