/*
 * Stand-in for the document server's client library (not to be had): the rows of a query, one map
 * of column to value per document.
 */
package org.renterio.ecm.automation.client.model;

import java.util.ArrayList;
import java.util.Map;

public class RecordSet extends ArrayList<Map<String, Object>> {
}
