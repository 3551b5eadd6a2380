/*
 * Stand-in for the document server's client library (not to be had): a list of documents.
 */
package org.renterio.ecm.automation.client.model;

import java.util.ArrayList;

public class Documents extends ArrayList<Document> {
}
