/*
 * Contract for a credentialed session: connect, disconnect, state check and identifier.
 */
package org.renterio.mule.connection;

public interface Connection {

    void connect(String username, String password) throws Exception;

    void disconnect();

    boolean isConnected();

    String getConnectionIdentifier();
}
