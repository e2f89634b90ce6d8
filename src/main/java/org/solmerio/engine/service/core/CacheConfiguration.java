package org.solmerio.engine.service.core;

/**
 * Configuration of the caching of service results. The service cache can be
 * disabled by setting the system property
 * {@value #DISABLE_SERVICE_CACHE_PROPERTY} to <code>true</code>.
 */
public class CacheConfiguration {

	/** System property that disables the service cache. */
	public static final String DISABLE_SERVICE_CACHE_PROPERTY = "org.solmerio.engine.service.disableServiceCache";

	/** The singleton instance. */
	private static final CacheConfiguration INSTANCE = new CacheConfiguration();

	/** Whether the service cache is disabled. */
	private volatile boolean serviceCacheDisabled = Boolean.getBoolean(DISABLE_SERVICE_CACHE_PROPERTY);

	/** Returns the singleton instance. */
	public static CacheConfiguration getInstance() {
		return INSTANCE;
	}

	/** Returns whether the service cache is disabled. */
	public boolean isServiceCacheDisabled() {
		return serviceCacheDisabled;
	}
}
