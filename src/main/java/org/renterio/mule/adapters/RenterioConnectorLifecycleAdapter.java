/*
 * Declares no members of its own and inherits all its behaviour from
 * RenterioConnectorMetadataAdapater.
 */
package org.renterio.mule.adapters;

public class RenterioConnectorLifecycleAdapter extends RenterioConnectorMetadataAdapater {
}
