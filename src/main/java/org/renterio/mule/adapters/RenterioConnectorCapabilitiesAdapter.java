/*
 * Adds nothing to RenterioConnector, so it behaves exactly like it under another class name.
 */
package org.renterio.mule.adapters;

import org.renterio.mule.RenterioConnector;

public class RenterioConnectorCapabilitiesAdapter extends RenterioConnector {
}
