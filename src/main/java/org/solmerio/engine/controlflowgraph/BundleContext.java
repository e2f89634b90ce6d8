package org.solmerio.engine.controlflowgraph;

import org.solmerio.engine.core.bundle.BundleContextBase;

/**
 * Java-Bundle-Context-Class.
 * 
 */
public class BundleContext extends BundleContextBase {

	/** If this is the first instance, then this field references it. */
	private static BundleContext instance;

	/** Constructor */
	public BundleContext() {
		// Locks the class object, the same monitor getInstance uses, so check and assignment
		// happen atomically.
		synchronized (BundleContext.class) {
			if (instance != null) {
				// already set!
				return;
			}
			// Only the first instance is recorded; later ones stay unregistered.
			instance = this;
		}
	}

	/** Get singleton instance. */
	public static synchronized BundleContext getInstance() {
		assertInstanceIsNotNull(instance);
		return instance;
	}
}
