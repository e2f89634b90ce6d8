package org.solmerio.engine.service.handler;

import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerResponseContext;

import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.profiler.StorageProfiler;

/**
 * Provides support for profiling service calls. Profiling is enabled per individual request.
 */
public class ServiceProfilingSupport implements IServiceProfiler {

	/** Header prefix for all headers added and read by solmeRio profiling */
	private static final String HEADER_PREFIX = "x-solmerio-service-profiling-";

	/** Header that contains the (lack of) enablement of profiling */
	private static final String ENABLEMENT_HEADER = HEADER_PREFIX + "enabled";

	/** Header that contains the start time for the service handler */
	private static final String START_TIME_HEADER = HEADER_PREFIX + "start-time";

	/**
	 * Overall time for the service call (including call hierarchy) in milliseconds. (Calculated based on system time
	 * and thus potentially inexact, e.g., if the system clock is changed during calculation).
	 */
	private static final String OVERALL_TIME_HEADER = HEADER_PREFIX + "overall-time";

	/** Time for storage calls in milliseconds */
	private static final String STORAGE_TIME_HEADER = HEADER_PREFIX + "storage-time";

	/** Number of storage calls (write, read etc.) */
	private static final String STORAGE_CALLS_HEADER = HEADER_PREFIX + "storage-calls";

	/** Whether this instance is active and provides its services */
	private final boolean enabled;

	/** Profiler for storage times */
	private final StorageProfiler storageProfiler;

	/**
	 * Start time for the service call. This tries to reflect the earliest possible point in time when the service call
	 * was started.
	 */
	private final long startTimeMillis = System.currentTimeMillis();

	/**
	 * The start time field is set before this body runs, at construction. Only a header value
	 * parsing as "true", in any letter case, enables profiling; a missing header means disabled.
	 */
	public ServiceProfilingSupport(ContainerRequestContext requestContext) {
		String enablementValue = requestContext.getHeaderString(ENABLEMENT_HEADER);

		enabled = Boolean.parseBoolean(enablementValue);
		if (enabled) {
			// The profiler exists only when enabled. Every use of it is guarded by isEnabled,
			// because it is null otherwise.
			storageProfiler = new StorageProfiler();
		} else {
			storageProfiler = null;
		}
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public IStorageSystemProvider decorate(IStorageSystemProvider mainStorageSystemProvider) {
		if (isEnabled()) {
			// Only storage calls made through the returned provider are counted and timed.
			return storageProfiler.decorate(mainStorageSystemProvider);
		} else {
			return mainStorageSystemProvider;
		}
	}

	@Override
	public void finishProfilingAndAppendResults(ContainerResponseContext responseContext) {
		if (!isEnabled()) {
			return;
		}

		responseContext.getHeaders().putSingle(START_TIME_HEADER, Long.toString(startTimeMillis));
		// This covers the span from construction to this call. Example: start 1000 and now 1250
		// give 250. putSingle replaces any earlier value of each header.
		long overallTime = System.currentTimeMillis() - startTimeMillis;
		responseContext.getHeaders().putSingle(OVERALL_TIME_HEADER, Long.toString(overallTime));
		responseContext.getHeaders().putSingle(STORAGE_TIME_HEADER, Long.toString(storageProfiler.getTimeMillis()));
		responseContext.getHeaders().putSingle(STORAGE_CALLS_HEADER, Long.toString(storageProfiler.getNumberOfCalls()));
	}
}
