/*
 * Satisfies the Connection interface by returning the identifier produced by the inherited
 * connectionId method.
 */
package org.renterio.mule.adapters;

import org.renterio.mule.connection.Connection;

public class RenterioConnectorConnectionIdentifierAdapter extends
		RenterioConnectorProcessAdapter implements Connection {

	public String getConnectionIdentifier() {
		return super.connectionId();
	}
}
