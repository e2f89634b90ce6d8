package org.solmerio.engine.persistence.store.tsdb.util;

import java.lang.management.ManagementFactory;
import java.util.concurrent.atomic.AtomicInteger;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Convenience implementation for exposing MBeans to the {@link MBeanServer} of the current platform.
 */
public class JmxMBeanExposer {

	/** Used to create unique names when there's multiple instances in the same JVM. */
	private static final AtomicInteger INSTANCE_COUNTER = new AtomicInteger();

	/** The MBean server for this platform. Used to register MBeans. */
	private final MBeanServer server = ManagementFactory.getPlatformMBeanServer();

	/** Suffix appended to the {@link ObjectName} of the MBean. Required to allow multiple MBeans of the same type. */
	private final String suffix;

	public JmxMBeanExposer() {
		// The counter is never decremented, so each exposer in the JVM gets a distinct suffix. The
		// first gets none and later ones get "-1", "-2", and so on.
		int instanceId = INSTANCE_COUNTER.getAndIncrement();
		if (instanceId > 0) {
			suffix = "-" + instanceId;
		} else {
			suffix = "";
		}
	}

	/** Registers the given MBean to the platform server using its class name as the {@link ObjectName}'s name. */
	public void registerMBean(Object mBean) throws StorageException {
		registerMBean(mBean, "");
	}

	/**
	 * Registers the given MBean to the platform server using its class name as the {@link ObjectName}'s name prefixed
	 * by the given prefix.
	 */
	public void registerMBean(Object mBean, String prefix) throws StorageException {
		try {
			// For example, a second exposer with prefix "Foo" registers
			// "com.melnevo.tsdb:name=FooTsdbValuePerformanceData-1". Registering two beans of
			// the same class with the same prefix through one exposer fails as a duplicate.
			server.registerMBean(mBean,
					new ObjectName("com.melnevo.tsdb:name=" + prefix + mBean.getClass().getSimpleName() + suffix));
		} catch (InstanceAlreadyExistsException | MBeanRegistrationException | NotCompliantMBeanException |
				MalformedObjectNameException e) {
			// Every JMX registration failure is rethrown as a StorageException that keeps the
			// original cause.
			throw new StorageException("Failed to expose JMX MBean " + mBean.getClass().getSimpleName() + ": " + e
					.getMessage(), e);
		}
	}
}
