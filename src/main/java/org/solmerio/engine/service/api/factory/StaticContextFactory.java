package org.solmerio.engine.service.api.factory;

import jakarta.inject.Inject;
import jakarta.servlet.ServletContext;

import org.solmerio.engine.service.handler.IStaticServiceContext;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.glassfish.hk2.api.Factory;

/**
 * A factory that provides the {@link IStaticServiceContext}.
 */
public class StaticContextFactory implements Factory<IStaticServiceContext> {

	/**
	 * The value is a servlet context attribute, so one instance is shared by all requests, unlike
	 * the request-scoped factories.
	 */
	private static final String KEY = IStaticServiceContext.class.getName();

	private final ServletContext context;

	@Inject
	public StaticContextFactory(ServletContext context) {
		this.context = context;
	}

	/** Attaches the given static service context as attribute */
	public static void attachTo(ServletContextHandler context, IStaticServiceContext staticServiceContext) {
		// Must run before provide() is called, otherwise provide() returns null.
		context.setAttribute(KEY, staticServiceContext);
	}

	/** Get the stored object from the servlet context. */
	@Override
	public IStaticServiceContext provide() {
		// A value of another type stored under this key makes the cast throw ClassCastException.
		return (IStaticServiceContext) context.getAttribute(KEY);
	}

	/** No cleanup necessary. */
	@Override
	public void dispose(IStaticServiceContext instance) {
		// Not needed.
	}

}
