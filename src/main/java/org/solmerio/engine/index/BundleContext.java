/*
 * Registers this bundle's global indices, server options, analysis contributor and cache factories
 * once per JVM when the context is constructed. The constructor holds the class lock, so only the
 * first instance records itself and runs the registrations, while later constructions return
 * without touching any registry. The static getInstance shares that lock and hands out the first
 * instance after checking it with assertInstanceIsNotNull.
 */
package org.solmerio.engine.index;

import org.solmerio.engine.core.bundle.BundleContextBase;
import org.solmerio.engine.index.configuration.ConfigRegistry;
import org.solmerio.engine.index.configuration.GlobalSchemaRegistry;
import org.solmerio.engine.index.configuration.analyses.AnalysisContributor;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.findings.FindingsDescriptionOverrideCache;
import org.solmerio.engine.index.option.AdminContactUrlOption;
import org.solmerio.engine.index.option.BlacklistingOption;
import org.solmerio.engine.index.option.DataPrivacyOption;
import org.solmerio.engine.index.option.FileSystemAccessOption;
import org.solmerio.engine.index.option.RepositoryCloneOption;
import org.solmerio.engine.index.option.RollbackLimitOption;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.option.ShadowModeOption;
import org.solmerio.engine.persistence.cache.StorageCacheRegistry;
import org.solmerio.engine.persistence.index.IndexCrawler;
import org.solmerio.engine.persistence.index.schema.IndexSchemaCache;

/**
 * Context for the <code>melnevo-engine-index</code> bundle.
 */
public class BundleContext extends BundleContextBase {

	/** Singleton instance, set by the first constructor call. */
	private static BundleContext instance;

	/**
	 * Registers indices, options, contributors and cache factories.
	 * <p>
	 * Does nothing if an instance has already been created in the same JVM.
	 */
	public BundleContext() {
		// Locking on the class object instead of this makes the check and set of the static field
		// atomic across separate constructions, and it is the same monitor the static synchronized
		// getInstance uses.
		synchronized (BundleContext.class) {
			if (instance != null) {
				return;
			}
			// The field is set before any registration runs, so if a registration throws, the
			// field still holds this instance and later constructions return without retrying.
			instance = this;

			registerGlobalIndices();
			registerOptions();

			// Contributors are added to the shared ConfigRegistry singleton, not stored on this
			// context.
			ConfigRegistry.getInstance().addContributor(new AnalysisContributor());

			// Cache factories
			StorageCacheRegistry.registerGlobalCacheFactory(IndexSchemaCache::new);
			// Constructor references are passed, so the registry receives factories that create
			// these caches instead of cache instances.
			StorageCacheRegistry.registerGlobalCacheFactory(ProjectIndex.ProjectInfoCache::new);
			StorageCacheRegistry.registerGlobalCacheFactory(FindingsDescriptionOverrideCache::new);
		}
	}

	/** Registers server options. */
	private static void registerOptions() {
		ServerOptionRegistry serverOptionRegistry = ServerOptionRegistry.getInstance();

		// Each descriptor pairs an option key with a display name and an option class, and all
		// seven calls pass false for both trailing flags.
		serverOptionRegistry.registerOptionDescriptor("admin.contact.url", "Admin Contact URL",
				AdminContactUrlOption.class, false, false);
		serverOptionRegistry.registerOptionDescriptor("ts.data-privacy", "Data Privacy Settings",
				DataPrivacyOption.class, false, false);
		serverOptionRegistry.registerOptionDescriptor("ts.shadow-mode", "Shadow Mode", ShadowModeOption.class, false,
				false);
		serverOptionRegistry.registerOptionDescriptor("ts.blacklisting-option",
				"Finding exclusion (False Positives and Tolerated Findings)", BlacklistingOption.class, false, false);
		serverOptionRegistry.registerOptionDescriptor("git.clone.directory", "Repository Clone Directory",
				RepositoryCloneOption.class, false, false);
		serverOptionRegistry.registerOptionDescriptor("file-system-access", "File System Access Whitelist",
				FileSystemAccessOption.class, false, false);
		serverOptionRegistry.registerOptionDescriptor("rollback.age-limit", "Automatic Rollback Age Limit",
				RollbackLimitOption.class, false, false);
	}

	/**
	 * Registers all global indices.
	 */
	private static void registerGlobalIndices() {
		// The crawler's whole result is handed to the schema registry in one call.
		GlobalSchemaRegistry.getInstance().registerGlobalIndices(IndexCrawler.collectGlobalIndices());
	}

	/**
	 * Returns the singleton instance. Fails fast, if this bundle has not been
	 * started yet.
	 */
	public static synchronized BundleContext getInstance() {
		assertInstanceIsNotNull(instance);
		return instance;
	}

}
