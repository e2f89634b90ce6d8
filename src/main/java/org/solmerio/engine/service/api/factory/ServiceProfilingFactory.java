package org.solmerio.engine.service.api.factory;

import jakarta.ws.rs.container.ContainerRequestContext;

import org.solmerio.engine.service.handler.IServiceProfiler;

/**
 * Factory for {@link IServiceProfiler}.
 */
public class ServiceProfilingFactory extends PropertyBasedFactoryBase<IServiceProfiler> {

	/**
	 * This key is shared by attachTo and the inherited provide(), so both sides stay in sync.
	 */
	public static final String KEY = IServiceProfiler.class.getName();

	public ServiceProfilingFactory() {
		super(KEY);
	}

	/** Attaches the given service profiler to the current request */
	public static void attachTo(ContainerRequestContext context, IServiceProfiler serviceProfiler) {
		context.setProperty(KEY, serviceProfiler);
	}

}
