/*
 * Declares keyed connection handling: a connection of type C is acquired for a key of type K and
 * later released or destroyed with that same key. It also exposes a pooling profile, a default key
 * and a retry policy template.
 */
package org.renterio.mule.connection;

import org.mule.api.retry.RetryPolicyTemplate;
import org.mule.config.PoolingProfile;

public interface ConnectionManager<K, C extends Connection>
{

    public void setConnectionPoolingProfile(PoolingProfile connectionPoolingProfile);

    public PoolingProfile getConnectionPoolingProfile();

    public C acquireConnection(K key) throws Exception;

    public void releaseConnection(K key, C connection) throws Exception;

    public void destroyConnection(K key, C connection) throws Exception;

    public K getDefaultConnectionKey();

    public RetryPolicyTemplate getRetryPolicyTemplate();

}
