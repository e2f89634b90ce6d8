package org.solmerio.engine.service.api.factory;

import jakarta.ws.rs.container.ContainerRequestContext;

import org.solmerio.engine.service.core.IMelnevoServiceInfo;

/**
 * Factory for {@link IMelnevoServiceInfo}.
 */
public class ServiceInfoFactory extends PropertyBasedFactoryBase<IMelnevoServiceInfo> {

	/**
	 * attachTo and the inherited provide() must both use this key, or provide() returns null.
	 */
	public static final String KEY = IMelnevoServiceInfo.class.getName();

	public ServiceInfoFactory() {
		super(KEY);
	}

	/** Attaches the given service info to the current request */
	public static void attachTo(ContainerRequestContext requestContext, IMelnevoServiceInfo serviceInfo) {
		requestContext.setProperty(KEY, serviceInfo);
	}

}
