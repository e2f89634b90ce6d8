/*
 * Periodic maintenance that trims log indexes to a retained size and drops stale related data.
 * execute opens the global storage system and purges the global service, critical event, worker,
 * critical-event worker and interaction log indexes. It then does the same for each project's
 * indexes, always purging a worker log index before asking its digest index to purge against it.
 * Finally it removes user activity older than two years and passes the set of still-configured
 * connection ids to the version index. Every purge uses the single maxLogsToRetain value fixed at
 * construction.
 */
package org.solmerio.engine.service.logs;

import com.melnevo.index.repository.sap.abapsystem.SapVersionIndex;

import java.time.Period;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.core.CriticalEventWorkerLogIndex;
import org.solmerio.engine.index.core.GlobalInteractionLogIndex;
import org.solmerio.engine.index.core.GlobalWorkerLogDigestIndex;
import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.core.ProjectCriticalEventWorkerLogIndex;
import org.solmerio.engine.index.core.ProjectWorkerLogDigestIndex;
import org.solmerio.engine.index.core.ProjectWorkerLogIndex;
import org.solmerio.engine.index.core.WorkerLogDigestIndexBase;
import org.solmerio.engine.index.core.WorkerLogIndex;
import org.solmerio.engine.index.core.trigger.MaintenanceTriggerBase;
import org.solmerio.engine.index.option.OptionRegistryBase;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.index.CriticalEventLogIndex;
import org.solmerio.engine.service.index.ProjectUserActivityIndex;
import org.solmerio.engine.service.index.ServiceLogIndex;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * A maintenance trigger that purges old log entries from the indexes.
 */
public class OldLogsCleanupTrigger extends MaintenanceTriggerBase {

	/**
	 * Default retention limit, used by the no-argument constructor.
	 */
	private static final int MAX_LOG_ENTRIES_PER_SEVERITY = 10000;
	private final int maxLogsToRetain;

	public OldLogsCleanupTrigger() {
		this(MAX_LOG_ENTRIES_PER_SEVERITY);
	}

	/**
	 * The limit is stored as given with no range check, so zero or negative values reach every
	 * purge call unchanged.
	 */
	public OldLogsCleanupTrigger(int maxLogsToRetain) {
		this.maxLogsToRetain = maxLogsToRetain;
	}

	/**
	 * Age cutoff for user activity. It is applied as a calendar period, so it spans two calendar
	 * years rather than a fixed number of days.
	 */
	private static final Period USER_ACTIVITY_PURGE_THRESHOLD = Period.ofYears(2);

	public void execute() throws StorageException {
		// Opened once and reused for every global index below, including the option lookup's own
		// separate open.
		GlobalStorageSystem globalPartition = indexLayer.openGlobalStorageSystem();

		List<LogIndexBase<?, ?>> globalLogIndexes = new ArrayList<>();

		// Kept in its own variable because the digest purge below needs this exact instance after
		// it has been purged.
		WorkerLogIndex globalWorkerLogIndex = globalPartition.openGlobalIndex(WorkerLogIndex.class);
		globalLogIndexes.add(globalPartition.openGlobalIndex(ServiceLogIndex.class));
		globalLogIndexes.add(globalPartition.openGlobalIndex(CriticalEventLogIndex.class));
		globalLogIndexes.add(globalWorkerLogIndex);
		globalLogIndexes.add(globalPartition.openGlobalIndex(CriticalEventWorkerLogIndex.class));
		globalLogIndexes.add(globalPartition.openGlobalIndex(GlobalInteractionLogIndex.class));

		// Global indexes are purged in list order with the same limit; a StorageException stops
		// the run before any later step.
		purgeIndexes(globalLogIndexes);

		WorkerLogDigestIndexBase workerLogDigestIndex = globalPartition
				.openGlobalIndex(GlobalWorkerLogDigestIndex.class);
		// Runs after purgeIndexes, so the digest index is handed the worker log index in its
		// already-trimmed state.
		workerLogDigestIndex.purgeRemovedEntries(globalWorkerLogIndex);

		// Project indexes are handled after all global log work; a failure in any project skips
		// the remaining projects and the user activity and version steps.
		purgeProjectLogIndexes();
		ProjectUserActivityIndex projectUserActivityIndex = globalPartition
				.openGlobalIndex(ProjectUserActivityIndex.class);
		// The cutoff is the current UTC time minus two years, turned into an Instant; entries
		// older than it are removed.
		projectUserActivityIndex.purgeEntriesOlderThan(ZonedDateTime.now(ZoneOffset.UTC)
				.minus(USER_ACTIVITY_PURGE_THRESHOLD).toInstant());

		SapVersionIndex sapVersionIndex = globalPartition.openGlobalIndex(SapVersionIndex.class);
		// The version index receives the ids of the connections that are still configured in
		// server options.
		sapVersionIndex.removeDeletedSapConnections(getExistingSapConnectionIds());
	}

	/**
	 * Applies the global scheme to each project: five log indexes are purged, then the project's
	 * worker log digest is purged against the trimmed project worker log index.
	 */
	private void purgeProjectLogIndexes() throws StorageException {
		for (ProjectInfo project : LogServiceUtils.getProjects(indexLayer)) {
			InternalProjectId projectId = project.getInternalId();
			List<LogIndexBase<?, ?>> projectIndexes = new ArrayList<>();
			// Opened before the list is built, so the same instance is purged and later passed to
			// the digest index.
			ProjectWorkerLogIndex projectWorkerLogIndex = indexLayer.openNonHistorizedProjectIndex(
					ProjectWorkerLogIndex.class, project);

			projectIndexes.add(LogServiceUtils.getProjectServiceLogIndex(indexLayer, projectId));
			projectIndexes.add(LogServiceUtils.getProjectCriticalEventLogIndex(indexLayer, projectId));
			projectIndexes.add(LogServiceUtils.getProjectInteractionLogIndex(indexLayer, projectId));
			projectIndexes.add(projectWorkerLogIndex);
			projectIndexes.add(
					indexLayer.openNonHistorizedProjectIndex(ProjectCriticalEventWorkerLogIndex.class, project));
			purgeIndexes(projectIndexes);

			ProjectWorkerLogDigestIndex projectLogDigestIndex = indexLayer
					.openNonHistorizedProjectIndex(ProjectWorkerLogDigestIndex.class, project);
			projectLogDigestIndex.purgeRemovedEntries(projectWorkerLogIndex);
		}
	}

	/**
	 * Reads every key of the multi-valued server option and keeps only the selector part of each
	 * key, which getSecond() returns after extractOptionNameAndSelector splits the key. Collecting
	 * into a set merges duplicate selectors.
	 */
	private Set<String> getExistingSapConnectionIds() throws StorageException {
		ServerOptionIndex serverOptionIndex = indexLayer.openGlobalStorageSystem()
				.openGlobalIndex(ServerOptionIndex.class);
		Set<String> sapOptions = ServerOptionRegistry.getInstance()
				.getServerMultiOptionAll("sap.abap.system", serverOptionIndex)
				.keySet();
		return CollectionUtils.mapToSet(sapOptions,
				name -> OptionRegistryBase.extractOptionNameAndSelector(name).getSecond());
	}

	private void purgeIndexes(List<LogIndexBase<?, ?>> logIndexes)
			throws StorageException {
		for (LogIndexBase<?, ?> index : logIndexes) {
			// Each index receives the same maxLogsToRetain; how that limit is applied is defined
			// by LogIndexBase.purge.
			index.purge(maxLogsToRetain);
		}
	}
}
