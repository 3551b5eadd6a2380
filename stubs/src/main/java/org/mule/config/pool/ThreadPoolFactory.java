/*
 * Stand-in for Mule 3.5's own org.mule.config.pool.ThreadPoolFactory, same members: it finds the
 * factory named in META-INF/services through java.util.ServiceLoader, because the original asks
 * javax.imageio's ServiceRegistry, which Java 9 and later refuse for classes that are not ImageIO SPIs.
 */
package org.mule.config.pool;

import java.util.ServiceLoader;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;

import org.mule.api.MuleContext;
import org.mule.api.MuleRuntimeException;
import org.mule.api.config.ThreadingProfile;
import org.mule.api.context.MuleContextAware;
import org.mule.config.PreferredObjectSelector;
import org.mule.config.i18n.MessageFactory;

public abstract class ThreadPoolFactory implements MuleContextAware {

    protected MuleContext muleContext;

    public static ThreadPoolFactory newInstance() {
        ThreadPoolFactory factory = new PreferredObjectSelector<ThreadPoolFactory>().select(
                ServiceLoader.load(ThreadPoolFactory.class, ThreadPoolFactory.class.getClassLoader()).iterator());
        if (factory == null) {
            throw new MuleRuntimeException(MessageFactory.createStaticMessage("Couldn't find config via SPI mechanism. Corrupted Mule core jar?"));
        }
        return factory;
    }

    public void setMuleContext(MuleContext context) {
        this.muleContext = context;
    }

    public abstract ThreadPoolExecutor createPool(String name, ThreadingProfile tp);

    public abstract ScheduledThreadPoolExecutor createScheduledPool(String name, ThreadingProfile tp);
}
