package org.solmerio.engine.service.api.logging;

import jakarta.ws.rs.container.ContainerRequestContext;

import org.solmerio.engine.service.api.factory.PropertyBasedFactoryBase;

/** Provide access to the current request's meta data. */
public class RequestInfoFactory extends PropertyBasedFactoryBase<IRequestInfo> {

	/** The request property key under which the meta data are stored. */
	public static final String KEY = IRequestInfo.class.getName();

	/**
	 * The lookup key equals the one attachTo writes, so the factory finds exactly what the filter
	 * attached.
	 */
	public RequestInfoFactory() {
		super(KEY);
	}

	/** Attaches the provided meta data to the context. */
	public static void attachTo(ContainerRequestContext context, IRequestInfo metaData) {
		// A second call on the same context replaces the earlier meta data.
		context.setProperty(KEY, metaData);
	}

}
