/*
 * Gives callers access to a lifecycle-enabled Mule object pool.
 */
package org.renterio.mule.adapter;

import org.mule.util.pool.LifecyleEnabledObjectPool;

public interface PoolManager {

    LifecyleEnabledObjectPool getLifecyleEnabledObjectPool();    
    
}
