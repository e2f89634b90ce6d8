package org.solmerio.engine.service.api.factory;

import jakarta.inject.Inject;
import jakarta.ws.rs.container.ContainerRequestContext;

import org.glassfish.hk2.api.Factory;

/**
 * Base-class for a factory getting an object from its context, i.e. depending on the actual request that is currently
 * being handled. Objects are attached as properties using the String key given to the constructor.
 */
public abstract class PropertyBasedFactoryBase<T> implements Factory<T> {

	/** Key used for referencing the object in the {@link ContainerRequestContext}. */
	private final String key;

	/**
	 * Set only through setContext; provide() throws NullPointerException if called before
	 * injection.
	 */
	private Factory<ContainerRequestContext> contextFactory;

	protected PropertyBasedFactoryBase(String key) {
		this.key = key;
	}

	@Inject
	public void setContext(Factory<ContainerRequestContext> contextFactory) {
		this.contextFactory = contextFactory;
	}

	/** Get the stored object from the request context. */
	@Override
	@SuppressWarnings("unchecked")
	public T provide() {
		ContainerRequestContext context = contextFactory.provide();
		try {
			// Unchecked cast: an unset key yields null, and a value of another type only fails
			// where the caller uses it.
			return (T) context.getProperty(key);
		} finally {
			// The context is returned to its factory even when the lookup throws.
			contextFactory.dispose(context);
		}
	}

	/** No cleanup necessary. */
	@Override
	public void dispose(T instance) {
	}
}
