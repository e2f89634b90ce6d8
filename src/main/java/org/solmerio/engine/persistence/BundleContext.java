package org.solmerio.engine.persistence;

import org.solmerio.engine.core.bundle.BundleContextBase;

/**
 * Bundle context reference.
 */
public class BundleContext extends BundleContextBase {

	/** The bundle context instance. */
	private static BundleContext instance;

	/** Create instance. */
	public BundleContext() {
		// Only the first instance constructed is kept; later constructions leave the static
		// instance unchanged.
		synchronized (BundleContext.class) {
			if (instance != null) {
				return;
			}
			instance = this;
		}
	}

	/** Get the bundle context. */
	public static synchronized BundleContext getInstance() {
		assertInstanceIsNotNull(instance);
		return instance;
	}
}
