/*
 * Stand-in for the document server's client library (not to be had): a reference to a document,
 * by its id or its path.
 */
package org.renterio.ecm.automation.client.model;

public class DocRef {

    protected final String ref;

    public DocRef(String ref) {
        this.ref = ref;
    }

    public String getRef() {
        return ref;
    }

    @Override
    public String toString() {
        return ref;
    }
}
