/*
 * Stand-in for the document server's client library (not to be had): a document as the server
 * returns it, referenced by its id.
 */
package org.renterio.ecm.automation.client.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Path, state and lock owner are mutable; the constructor copies the property map, and
 * getProperties returns that live copy for in-place changes.
 */
public class Document extends DocRef {

    private String path;
    private final String type;
    private String state;
    private String lockOwner;
    private final Map<String, Object> properties;

    public Document(String id, String path, String type, String state, String lockOwner, Map<String, Object> properties) {
        super(id);
        this.path = path;
        this.type = type;
        this.state = state;
        this.lockOwner = lockOwner;
        this.properties = new LinkedHashMap<String, Object>(properties);
    }

    public String getId() {
        return ref;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getType() {
        return type;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getLockOwner() {
        return lockOwner;
    }

    public void setLockOwner(String lockOwner) {
        this.lockOwner = lockOwner;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    @Override
    public String toString() {
        return type + " " + (path != null ? path : ref) + " " + properties;
    }
}
