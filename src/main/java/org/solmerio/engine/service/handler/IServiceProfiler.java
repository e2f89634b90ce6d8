package org.solmerio.engine.service.handler;

import jakarta.ws.rs.container.ContainerResponseContext;

import org.solmerio.engine.persistence.store.IStorageSystemProviderDecorator;

/**
 * Profiler of a single service request. It decorates the storage system
 * provider to measure storage calls and appends the results to the response.
 */
public interface IServiceProfiler extends IStorageSystemProviderDecorator {

	/** Returns whether profiling is enabled for the request. */
	boolean isEnabled();

	/** Finishes profiling and appends the results as headers to the response. */
	void finishProfilingAndAppendResults(ContainerResponseContext responseContext);
}
