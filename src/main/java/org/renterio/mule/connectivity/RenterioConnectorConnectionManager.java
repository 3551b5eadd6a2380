/*
 * Pools connections to one server, keyed by a two-element username/password list, and runs
 * connector operations on them. initialise builds a commons-pool keyed pool whose factory creates,
 * validates and disconnects adapters, and dispose closes that pool. Processors get a
 * ProcessTemplate whose execute resolves credentials for the event, borrows a connection for that
 * key, runs the callback, and then either returns the connection or invalidates it on failure. The
 * pooling profile is read only in initialise, while serverUrl and the default credentials are read
 * each time a connection or key is made.
 */
package org.renterio.mule.connectivity;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.pool.BaseKeyedPoolableObjectFactory;
import org.apache.commons.pool.impl.GenericKeyedObjectPool;
import org.mule.api.MuleEvent;
import org.mule.api.MuleMessage;
import org.mule.api.devkit.ProcessAdapter;
import org.mule.api.devkit.ProcessTemplate;
import org.mule.api.lifecycle.Disposable;
import org.mule.api.lifecycle.Initialisable;
import org.mule.api.processor.MessageProcessor;
import org.mule.api.retry.RetryPolicyTemplate;
import org.mule.api.routing.filter.Filter;
import org.mule.config.PoolingProfile;
import org.mule.retry.policies.NoRetryPolicyTemplate;
import org.mule.security.oauth.callback.ProcessCallback;
import org.renterio.mule.adapters.RenterioConnectorCapabilitiesAdapter;
import org.renterio.mule.adapters.RenterioConnectorConnectionIdentifierAdapter;
import org.renterio.mule.connection.ConnectionManager;
import org.renterio.mule.processors.AbstractConnectedProcessor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RenterioConnectorConnectionManager implements
        ConnectionManager<List<String>, RenterioConnectorConnectionIdentifierAdapter>,
        ProcessAdapter<RenterioConnectorCapabilitiesAdapter>, Initialisable, Disposable {

    private static Logger logger = LoggerFactory.getLogger(RenterioConnectorConnectionManager.class);

    /**
     * Applied to every connection as it is created, so a change affects only connections made
     * afterwards.
     */
    private String serverUrl;
    /**
     * Default credentials, used for whichever of username or password a caller passes as null.
     */
    private String username;
    private String password;
    /**
     * Read only in initialise; replacing it afterwards does not change the existing pool.
     */
    private PoolingProfile connectionPoolingProfile = new PoolingProfile();
    /**
     * Created in initialise and null until then, so acquire, release and destroy all require
     * initialise to have run first.
     */
    private GenericKeyedObjectPool<List<String>, RenterioConnectorConnectionIdentifierAdapter> pool;

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setConnectionPoolingProfile(PoolingProfile connectionPoolingProfile) {
        this.connectionPoolingProfile = connectionPoolingProfile;
    }

    public PoolingProfile getConnectionPoolingProfile() {
        return connectionPoolingProfile;
    }

    public void initialise() {
        GenericKeyedObjectPool.Config config = new GenericKeyedObjectPool.Config();
        config.maxActive = connectionPoolingProfile.getMaxActive();
        config.maxIdle = connectionPoolingProfile.getMaxIdle();
        config.maxWait = connectionPoolingProfile.getMaxWait();
        // The profile's exhausted-action code is narrowed to a byte because the commons-pool
        // Config field is declared as one.
        config.whenExhaustedAction = (byte) connectionPoolingProfile.getExhaustedAction();
        // Makes the pool call validateObject on each borrow, so a connection that no longer
        // reports itself connected is discarded rather than handed out.
        config.testOnBorrow = true;
        pool = new GenericKeyedObjectPool<List<String>, RenterioConnectorConnectionIdentifierAdapter>(
                new BaseKeyedPoolableObjectFactory<List<String>, RenterioConnectorConnectionIdentifierAdapter>() {
                    @Override
                    public RenterioConnectorConnectionIdentifierAdapter makeObject(List<String> key) throws Exception {
                        RenterioConnectorConnectionIdentifierAdapter connection = new RenterioConnectorConnectionIdentifierAdapter();
                        connection.setServerUrl(serverUrl);
                        connection.connect(key.get(0), key.get(1));
                        logger.debug("Connected " + connection.getConnectionIdentifier());
                        return connection;
                    }

                    @Override
                    public void destroyObject(List<String> key, RenterioConnectorConnectionIdentifierAdapter connection) {
                        connection.disconnect();
                    }

                    @Override
                    public boolean validateObject(List<String> key, RenterioConnectorConnectionIdentifierAdapter connection) {
                        return connection.isConnected();
                    }
                }, config);
    }

    public void dispose() {
        try {
            pool.close();
        } catch (Exception e) {
            logger.warn("Cannot close the connection pool", e);
        }
    }

    /**
     * Each null argument falls back to its default separately: with defaults "svc"/"pw1",
     * getConnectionKey("alice", null) yields ["alice","pw1"]. Because List equality compares
     * elements, every call with the same pair maps to the same pool key and shares its idle
     * connections.
     */
    public List<String> getConnectionKey(String username, String password) {
        return Arrays.asList(username != null ? username : this.username, password != null ? password : this.password);
    }

    public RenterioConnectorConnectionIdentifierAdapter acquireConnection(List<String> key) throws Exception {
        return pool.borrowObject(key);
    }

    public void releaseConnection(List<String> key, RenterioConnectorConnectionIdentifierAdapter connection) throws Exception {
        pool.returnObject(key, connection);
    }

    public void destroyConnection(List<String> key, RenterioConnectorConnectionIdentifierAdapter connection) throws Exception {
        pool.invalidateObject(key, connection);
    }

    /**
     * A key built entirely from the configured defaults, used by the filter path.
     */
    public List<String> getDefaultConnectionKey() {
        return getConnectionKey(null, null);
    }

    /**
     * No retry policy is applied; a new NoRetryPolicyTemplate is returned on every call.
     */
    public RetryPolicyTemplate getRetryPolicyTemplate() {
        return new NoRetryPolicyTemplate();
    }

    public <P> ProcessTemplate<P, RenterioConnectorCapabilitiesAdapter> getProcessTemplate() {
        return new ProcessTemplate<P, RenterioConnectorCapabilitiesAdapter>() {

            public P execute(ProcessCallback<P, RenterioConnectorCapabilitiesAdapter> processCallback,
                    MessageProcessor messageProcessor, MuleEvent event) throws Exception {
                // The processor must be an AbstractConnectedProcessor, or the cast throws
                // ClassCastException. Its per-event username and password choose the pool key.
                AbstractConnectedProcessor processor = (AbstractConnectedProcessor) messageProcessor;
                return withConnection(processCallback, getConnectionKey(processor.getUsername(event), processor.getPassword(event)));
            }

            public P execute(ProcessCallback<P, RenterioConnectorCapabilitiesAdapter> processCallback,
                    Filter filter, MuleMessage message) throws Exception {
                // The filter path has no processor to read credentials from, so it always uses the
                // default key.
                return withConnection(processCallback, getDefaultConnectionKey());
            }
        };
    }

    /**
     * An exception from acquireConnection leaves before the try, so there is nothing to clean up.
     * If the callback throws, the connection is invalidated, which disconnects it through
     * destroyObject, and the original exception is rethrown so the caller sees the real failure.
     */
    private <P> P withConnection(ProcessCallback<P, RenterioConnectorCapabilitiesAdapter> processCallback, List<String> key) throws Exception {
        RenterioConnectorConnectionIdentifierAdapter connection = acquireConnection(key);
        try {
            P result = processCallback.process(connection);
            releaseConnection(key, connection);
            return result;
        } catch (Exception e) {
            destroyConnection(key, connection);
            throw e;
        }
    }
}
