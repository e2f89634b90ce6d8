package org.solmerio.engine.abap;

import eu.galriro.check.framework.core.registry.CheckRegistry;

import org.solmerio.engine.abap.checks.ObjectNamingCheck;
import org.solmerio.engine.core.bundle.BundleContextBase;

/**
 * Context of the org.solmerio.engine.abap bundle. Necessary in order to initialize this bundle.
 */
public class BundleContext extends BundleContextBase {
    private static BundleContext instance;

    /** Constructor */
    public BundleContext() {
        synchronized (BundleContext.class) {
            // Only the first constructed context is kept; later ones return early so checks are
            // registered only once.
            if (instance != null) {
                return;
            }
            instance = this;
            // Registers service-loaded checks from the package containing ObjectNamingCheck.
            CheckRegistry.getInstance().registerChecksByServiceLoader(ObjectNamingCheck.class.getPackage().getName());
        }
    }

    /**
     * Returns the instance of the bundle's context.
     */
    public static synchronized BundleContext getInstance() {
        assertInstanceIsNotNull(instance);
        return instance;
    }
}
