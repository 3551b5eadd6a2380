/*
 * Stand-in for the document server's client library (not to be had): a logged-in session that runs
 * the server's operations by id, here against the in-memory server stand-in of its URL.
 */
package org.renterio.ecm.automation.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import org.renterio.ecm.automation.client.model.Document;

public class Session {

    private final InMemoryServer server;
    private final String user;
    private final List<BiConsumer<String, Document>> listeners = new ArrayList<BiConsumer<String, Document>>();

    public Session(String url, String user, String password) {
        if (user == null || user.isEmpty() || password == null || password.isEmpty()) {
            throw new IllegalArgumentException("Login refused: a user and a password are required");
        }
        this.server = InMemoryServer.at(url);
        this.user = user;
    }

    public Object execute(String operationId, Object input, Map<String, Object> params) throws Exception {
        return server.run(user, operationId, input, params);
    }

    public void listen(BiConsumer<String, Document> listener) {
        listeners.add(listener);
        server.listeners.add(listener);
    }

    public void close() {
        server.listeners.removeAll(listeners);
        listeners.clear();
    }
}
