package com.melnevo.index.repository;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.repository.base.RepositoryToTriggerMappingIndex;
import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Schedules the triggers of all projects that read a repository, when that repository is reported as updated (by a
 * commit hook or a web hook).
 */
public class RepositoryUpdateUtils {

	private RepositoryUpdateUtils() {
		// utility class
	}

	/**
	 * Schedules every trigger whose repository URL (or name) starts with the given URL or name, in all projects that
	 * are not being deleted or reanalyzed. The affected projects are handed to the callback first (if given), which
	 * may veto by throwing; only then are the triggers scheduled.
	 */
	public static void extractAndScheduleAffectedTriggers(String repositoryUrlPrefix, IndexLayer indexLayer,
			@Nullable Consumer<Set<InternalProjectId>> affectedProjectsCallback) throws StorageException {
		String prefix = canonicalize(repositoryUrlPrefix);
		Map<InternalProjectId, Set<String>> triggersByProject = new LinkedHashMap<>();
		for (ProjectInfo projectInfo : indexLayer.openProjectIndex().getAllProjectInfos()) {
			if (projectInfo.isDeletingOrReanalyzing()) {
				continue;
			}
			PairList<String, String> mappings = indexLayer
					.openNonCommitResolvingProjectStorageSystem(projectInfo.getInternalId())
					.openProjectIndex(RepositoryToTriggerMappingIndex.class, null).getAllMappings();
			Set<String> triggerNames = new LinkedHashSet<>();
			for (int i = 0; i < mappings.size(); i++) {
				if (mappings.getFirst(i).startsWith(prefix)) {
					triggerNames.add(mappings.getSecond(i));
				}
			}
			if (!triggerNames.isEmpty()) {
				triggersByProject.put(projectInfo.getInternalId(), triggerNames);
			}
		}

		if (affectedProjectsCallback != null) {
			affectedProjectsCallback.accept(new HashSet<>(triggersByProject.keySet()));
		}
		for (Map.Entry<InternalProjectId, Set<String>> entry : triggersByProject.entrySet()) {
			for (String triggerName : entry.getValue()) {
				SchedulerCommunicator.scheduleExternallyStartedTrigger(indexLayer, entry.getKey(), triggerName);
			}
		}
	}

	/** Brings a URL into the form in which {@link RepositoryToTriggerMappingIndex} stores it. */
	private static String canonicalize(String url) {
		String protocolIndicator = "://";
		int protocolIndex = url.indexOf(protocolIndicator);
		if (protocolIndex >= 0) {
			url = url.substring(protocolIndex + protocolIndicator.length());
		}
		return StringUtils.stripSuffix(url.replace("\\", "/"), "/");
	}
}
