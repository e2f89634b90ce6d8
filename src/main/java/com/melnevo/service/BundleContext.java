/*
 * Sets up this bundle once: the first constructed instance becomes the singleton and, while
 * holding the class lock, registers a project option, two debug dumpers, a code link provider
 * factory and a set of periodic maintenance triggers. Any later construction returns early and
 * registers nothing, so no registration is repeated. getInstance hands back that singleton and
 * uses the same class lock, so a caller waits until a running constructor has finished
 * registering.
 */
package com.melnevo.service;

import com.melnevo.index.backup.TemporaryFileIndexCleanupTrigger;
import com.melnevo.index.external.status.ExternalAnalysisReportArchiveCleanupTrigger;
import com.melnevo.index.option.ProjectOptionRegistry;
import com.melnevo.index.simulink.tracing.SimulinkCodeTraceLinkProvider;
import com.melnevo.service.admin.DiskspaceMonitoringTrigger;
import com.melnevo.service.admin.compaction.DatabaseCleanupMaintenanceTrigger;
import com.melnevo.service.debug.DebugCommitDescriptorDumpService;
import com.melnevo.service.debug.DebugCommitTreeDumpService;
import com.melnevo.service.external.input.RejectOldUploadsOption;
import com.melnevo.service.github.SynchronizeGithubPermissionsTrigger;
import com.melnevo.service.testimpact.TestMinimizationCleanupTrigger;

import java.util.List;

import org.solmerio.engine.core.bundle.BundleContextBase;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.debug.DebugDumper;
import org.solmerio.engine.index.debug.IDebugDumper;
import org.solmerio.engine.index.run.scheduling.PeriodicMaintenanceJobRegistry;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.service.authentication.OutdatedSessionCleanupTrigger;
import org.solmerio.engine.service.logs.OldLogsCleanupTrigger;
import org.solmerio.engine.service.persistence.PersistenceMaintenanceTrigger;
import org.solmerio.engine.service.resource.TokenElementServiceUtils;

/**
 * Bundle context for this bundle.
 */
public class BundleContext extends BundleContextBase {

	/** Singleton instance. */
	private static BundleContext instance;

	/** Constructor. Only the first instance registers options, dumpers and triggers. */
	public BundleContext() {
		// This is the same monitor that the static synchronized getInstance uses, so getInstance
		// cannot observe the instance while registrations are still in progress.
		synchronized (BundleContext.class) {
			if (instance != null) {
				// A second instance is left as a plain object. It is not stored and does not
				// register anything, which prevents duplicate options, dumpers and triggers.
				return;
			}
			// The singleton is stored before the registrations run. If a registration throws, the
			// instance stays set, and no later constructor repeats the registrations.
			instance = this;

			registerProjectOptions();
			registerDebugDumpers();
			TokenElementServiceUtils.registerCodeLinkProviderFactory(SimulinkCodeTraceLinkProvider::new);
			registerMaintenanceTriggers();
		}
	}

	/** Registers the project options. */
	private static void registerProjectOptions() {
		ProjectOptionRegistry projectOptionRegistry = ProjectOptionRegistry.getInstance();
		projectOptionRegistry.registerOptionDescriptor("upload.max-age",
				"The maximum upload age to accept. This option can prevent huge rollbacks by refusing uploads with"
						+ " timestamps too far in the past. A value of 0 will reject all uploads.",
				RejectOldUploadsOption.class, false, false);
	}

	/** Registers the debug dumpers. */
	private static void registerDebugDumpers() {
		// Each dumper is looked up by its name and opens the project's storage system each time it
		// runs, using the project name passed in.
		DebugDumper.register(
				IDebugDumper.create("commit-tree", true,
						(rootStorageSystem, projectName, writer) -> DebugCommitTreeDumpService
								.generateDump(rootStorageSystem.openProjectStorageSystem(projectName), false, writer,
										null)));
		DebugDumper.register(IDebugDumper.create("commit-descriptors", true, (rootStorageSystem, projectName,
				writer) -> {
			// Loads every commit of the project's commit descriptor index into one list before
			// writing any of it, so memory use grows with the number of commits.
			List<ParentedCommitDescriptor> commits = rootStorageSystem.openProjectStorageSystem(projectName)
					.openProjectIndex(CommitDescriptorIndex.class, null).getAllCommits();
			DebugCommitDescriptorDumpService.dumpCommits(commits, writer);
		}));
	}

	/** Returns the singleton instance. */
	public static synchronized BundleContext getInstance() {
		// Checks the field through the base class helper, so callers get a checked instance rather
		// than a silent null.
		assertInstanceIsNotNull(instance);
		return instance;
	}

	/** Registers maintenance triggers. */
	private static void registerMaintenanceTriggers() {
		// The hourly and daily triggers are registered through the index bundle's context, while
		// the cron-scheduled triggers below go straight to the periodic job registry.
		com.melnevo.index.BundleContext.registerHourlyMaintenanceTrigger(OutdatedSessionCleanupTrigger.class);
		com.melnevo.index.BundleContext.registerHourlyMaintenanceTrigger(OldLogsCleanupTrigger.class);
		com.melnevo.index.BundleContext.registerHourlyMaintenanceTrigger(PersistenceMaintenanceTrigger.class);
		com.melnevo.index.BundleContext
				.registerHourlyMaintenanceTrigger(ExternalAnalysisReportArchiveCleanupTrigger.class);

		// Feature toggles are read only once, at construction. Enabling a toggle later does not
		// register its trigger until a new class loader constructs the context again.
		if (EFeatureToggle.MELNEVO_IO_MODE.isEnabled()) {
			com.melnevo.index.BundleContext
					.registerDailyMaintenanceTrigger(SynchronizeGithubPermissionsTrigger.class);
		}
		if (EFeatureToggle.CLEANUP_ORPHANED_DATABASE_ENTIRES.isEnabled()) {
			com.melnevo.index.BundleContext.registerDailyMaintenanceTrigger(DatabaseCleanupMaintenanceTrigger.class);
		}
		// These are five-field cron expressions: every five minutes, at minute zero of every
		// fourth hour, and daily at 03:35.
		PeriodicMaintenanceJobRegistry.getInstance().addScheduledTrigger("*/5 * * * *",
				DiskspaceMonitoringTrigger.class);
		PeriodicMaintenanceJobRegistry.getInstance().addScheduledTrigger("0 */4 * * *",
				TestMinimizationCleanupTrigger.class);
		PeriodicMaintenanceJobRegistry.getInstance().addScheduledTrigger("35 3 * * *",
				TemporaryFileIndexCleanupTrigger.class);
	}
}
