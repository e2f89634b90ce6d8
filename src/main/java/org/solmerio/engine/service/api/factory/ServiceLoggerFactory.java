package org.solmerio.engine.service.api.factory;

import jakarta.ws.rs.container.ContainerRequestContext;

import org.solmerio.engine.index.run.worker.IRecordingLoggerWrapper;

/**
 * Allows to access the service's logger from within services.
 */
public class ServiceLoggerFactory extends PropertyBasedFactoryBase<IRecordingLoggerWrapper> {

	public static final String KEY = IRecordingLoggerWrapper.class.getName();

	public ServiceLoggerFactory() {
		super(KEY);
	}

	/** Attaches the given logger to the given container's context. */
	public static void attachTo(ContainerRequestContext requestContext, IRecordingLoggerWrapper logger) {
		// Must run for the request before a service obtains the logger; otherwise the factory
		// supplies null.
		requestContext.setProperty(KEY, logger);
	}
}
