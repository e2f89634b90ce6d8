package org.solmerio.engine.core.bundle;

/**
 * Utility methods for engine bundle contexts.
 * 
 * 
 */
public class BundleContextUtils {

	/** Creates an instance of a bundle context. */
	public static <T extends BundleContextBase> T createBundleContext(Class<T> bundleContextClass) {
		try {
			// Needs an accessible no-argument constructor; abstract classes and interfaces fail
			// here.
			return bundleContextClass.newInstance();
		} catch (InstantiationException | IllegalAccessException | IllegalArgumentException | SecurityException e) {
			// Reflection failures become an unchecked error, so callers handle no checked
			// exceptions.
			throw new AssertionError("Failed to create bundle context " + bundleContextClass, e);
		}
	}

}
