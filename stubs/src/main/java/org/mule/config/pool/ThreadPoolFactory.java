// Stands in for Mule 3.1.2's org.mule.config.pool.ThreadPoolFactory (mule-core), whose newInstance() looks its
// provider up through javax.imageio's ServiceRegistry, which Java 9+ allows only for ImageIO classes. This one reads
// the same META-INF/services entry through java.util.ServiceLoader; it precedes mule-core on module mule's classpath.
package org.mule.config.pool;

import java.util.ServiceLoader;

import org.mule.api.MuleContext;
import org.mule.api.MuleRuntimeException;
import org.mule.api.config.ThreadingProfile;
import org.mule.api.context.MuleContextAware;
import org.mule.config.PreferredObjectSelector;
import org.mule.config.i18n.MessageFactory;

import edu.emory.mathcs.backport.java.util.concurrent.ThreadPoolExecutor;

public abstract class ThreadPoolFactory implements MuleContextAware
{
    protected MuleContext muleContext;

    public static ThreadPoolFactory newInstance()
    {
        ThreadPoolFactory factory = (ThreadPoolFactory) new PreferredObjectSelector().select(
                ServiceLoader.load(ThreadPoolFactory.class, ThreadPoolFactory.class.getClassLoader()).iterator());
        if (factory == null)
        {
            throw new MuleRuntimeException(MessageFactory.createStaticMessage("Couldn't find config via SPI mechanism. Corrupted Mule core jar?"));
        }
        return factory;
    }

    public void setMuleContext(MuleContext muleContext)
    {
        this.muleContext = muleContext;
    }

    public abstract ThreadPoolExecutor createPool(String name, ThreadingProfile tp);
}
