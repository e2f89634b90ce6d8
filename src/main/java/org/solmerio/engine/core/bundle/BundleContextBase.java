package org.solmerio.engine.core.bundle;

/**
 * Base class of the bundle contexts. Each bundle keeps its first created context as singleton
 * and hands it out once created.
 */
public abstract class BundleContextBase {

	/** Fails if the bundle's context has not been created yet. */
	protected static void assertInstanceIsNotNull(BundleContextBase instance) {
		if (instance == null) {
			throw new IllegalStateException("Bundle context has not been created yet");
		}
	}
}
