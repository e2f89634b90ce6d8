/*
 * Registers the bundle's services: authenticators with the authentication manager, then, for the
 * first context constructed only, the global indices and two global cache factories. The first
 * constructed context is kept as the static instance under the class lock, and getInstance hands
 * it out.
 */
package org.solmerio.engine.service;

import org.solmerio.engine.core.bundle.BundleContextBase;
import org.solmerio.engine.index.configuration.GlobalSchemaRegistry;
import org.solmerio.engine.persistence.cache.StorageCacheRegistry;
import org.solmerio.engine.persistence.index.IndexCrawler;
import org.solmerio.engine.service.authentication.AcceptAllAuthenticator;
import org.solmerio.engine.service.authentication.AuthenticationManager;
import org.solmerio.engine.service.authentication.DenyAllAuthenticator;
import org.solmerio.engine.service.authentication.GitHubOAuthAuthenticator;
import org.solmerio.engine.service.authentication.HashedStoredPasswordAuthenticator;
import org.solmerio.engine.service.authentication.OpenIdOnlyAuthenticator;
import org.solmerio.engine.service.authentication.SamlOnlyAuthenticator;
import org.solmerio.engine.service.permissions.PermissionCache;
import org.solmerio.engine.service.user.LdapUsernameForAppleDirectoryServicesIDCache;

/**
 * Bundle context that registers the services provided by the bundle.
 */
public class BundleContext extends BundleContextBase {

	/** The singleton instance of the bundle context. */
	private static BundleContext instance;

	/**
	 * Constructor registering services
	 */
	public BundleContext() {
		// Runs outside the class lock on every construction, so repeat calls rely on the manager's
		// own lock and its initialized check to return early.
		registerAuthenticators();
		synchronized (BundleContext.class) {
			// Only the first constructed context becomes the instance and does the global
			// registrations; later ones return here and are never returned by getInstance.
			if (instance != null) {
				return;
			}
			instance = this;
			// These registrations run while holding the class lock, and getInstance synchronizes
			// on the same class, so it cannot return the instance before they finish.
			registerGlobalIndices();
			StorageCacheRegistry.registerGlobalCacheFactory(PermissionCache::new);
			StorageCacheRegistry.registerGlobalCacheFactory(LdapUsernameForAppleDirectoryServicesIDCache::new);
		}
	}

	/** Register all implemented authenticators. */
	private static void registerAuthenticators() {
		AuthenticationManager authenticationManager = AuthenticationManager.getInstance();
		synchronized (authenticationManager) {
			if (authenticationManager.isInitialized()) {
				return;
			}
			authenticationManager.registerAuthenticator(HashedStoredPasswordAuthenticator.class);
			authenticationManager.registerAuthenticator(AcceptAllAuthenticator.class);
			authenticationManager.registerAuthenticator(DenyAllAuthenticator.class);
			authenticationManager.registerAuthenticator(SamlOnlyAuthenticator.class);
			authenticationManager.registerAuthenticator(OpenIdOnlyAuthenticator.class);
			authenticationManager.registerAuthenticator(GitHubOAuthAuthenticator.class);
		}
	}

	/**
	 * Collects the global indices and registers them with the
	 * {@link GlobalSchemaRegistry}.
	 */
	private static void registerGlobalIndices() {
		GlobalSchemaRegistry.getInstance().registerGlobalIndices(IndexCrawler.collectGlobalIndices());
	}

	/** Returns the singleton instance, asserting that it has been set. */
	public static synchronized BundleContext getInstance() {
		// Calling this before any context has been constructed leaves the instance null, which is
		// handed to the base class check.
		assertInstanceIsNotNull(instance);
		return instance;
	}
}
