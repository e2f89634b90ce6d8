package com.melnevo.index.admin.instance_comparison.snapshot;

import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.locks.Lock;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.trigger.MaintenanceTriggerBase;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.RepositoryLogEntryAggregate;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Maintenance trigger that fills the snapshot whose ID is the job parameter with the comparison inputs of this
 * instance: the projects (global) and, per project, its configuration and commits up to the end timestamp.
 */
public class InstanceComparisonSnapshotCreationTrigger extends MaintenanceTriggerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Contributor of the compared projects. */
	public static final String PROJECTS_CONTRIBUTOR = "projects";

	/** Contributor of a project's configuration. */
	public static final String CONFIGURATION_CONTRIBUTOR = "configuration";

	/** Contributor of a project's commits. */
	public static final String COMMITS_CONTRIBUTOR = "commits";

	/** Name of the lock that guards the snapshot index (the same the service uses). */
	private static final String SNAPSHOT_LOCK = "instance-comparison-snapshot-creation";

	@Override
	public void execute() throws StorageException {
		String snapshotId = jobDescriptor.getParameter();
		InstanceComparisonSnapshotCreation snapshot = indexLayer
				.openGlobalIndex(InstanceComparisonSnapshotCreationIndex.class).getValue(snapshotId);
		if (snapshot == null) {
			LOGGER.error("Instance comparison snapshot " + snapshotId + " not found.");
			return;
		}
		try {
			fillSnapshot(snapshot);
			snapshot.setSuccess();
		} catch (StorageException | RuntimeException e) {
			LOGGER.error("Creating instance comparison snapshot " + snapshotId + " failed: " + e.getMessage(), e);
			snapshot.setFailure(e.getMessage());
		}
		storeSnapshot(snapshot);
	}

	/** Stores the inputs and status, taking over comparison IDs associated or dissociated in the meantime. */
	private void storeSnapshot(InstanceComparisonSnapshotCreation snapshot) throws StorageException {
		Lock lock = lockProvider.obtainLock(SNAPSHOT_LOCK);
		lock.lock();
		try {
			InstanceComparisonSnapshotCreationIndex index = indexLayer
					.openGlobalIndex(InstanceComparisonSnapshotCreationIndex.class);
			InstanceComparisonSnapshotCreation stored = index.getValue(snapshot.getId());
			if (stored == null) {
				// deleted in the meantime
				return;
			}
			snapshot.getAssociatedComparisonComputationIds().retainAll(stored.getAssociatedComparisonComputationIds());
			for (String comparisonId : stored.getAssociatedComparisonComputationIds()) {
				if (!snapshot.getAssociatedComparisonComputationIds().contains(comparisonId)) {
					snapshot.addAssociatedComparisonComputationId(comparisonId);
				}
			}
			index.setValue(snapshot.getId(), snapshot);
		} finally {
			lock.unlock();
		}
	}

	/** Collects the comparison inputs. */
	private void fillSnapshot(InstanceComparisonSnapshotCreation snapshot) throws StorageException {
		InstanceComparisonSnapshotCreationOptions options = snapshot.getOptions();
		ProjectIndex projectIndex = indexLayer.openGlobalIndex(ProjectIndex.class);
		TreeMap<String, String> projects = new TreeMap<>();
		for (PublicProjectId projectId : options.getProjectIds()) {
			if (!isIncluded(projectId.toString(), options)) {
				continue;
			}
			var project = projectIndex.tryResolveProject(projectId);
			if (project.isEmpty()) {
				continue;
			}
			ProjectConfiguration configuration = ProjectConfigurationUtils.getProjectConfiguration(project.get(),
					indexLayer);
			projects.put(projectId.toString(), configuration.getName());
			TreeMap<String, TreeMap<String, String>> inputs = new TreeMap<>();
			inputs.put(CONFIGURATION_CONTRIBUTOR, collectConfiguration(configuration));
			inputs.put(COMMITS_CONTRIBUTOR, collectCommits(project.get(), options));
			snapshot.getProjectComparisonInputs().put(projectId.toString(), inputs);
		}
		snapshot.getGlobalComparisonInputs().put(PROJECTS_CONTRIBUTOR, projects);
	}

	/** Whether the project ID matches the inclusion pattern (if any) and not the exclusion pattern (if any). */
	private static boolean isIncluded(String projectId, InstanceComparisonSnapshotCreationOptions options) {
		if (!StringUtils.isEmpty(options.getProjectInclusionPattern())
				&& !Pattern.compile(options.getProjectInclusionPattern()).matcher(projectId).matches()) {
			return false;
		}
		return StringUtils.isEmpty(options.getProjectExclusionPattern())
				|| !Pattern.compile(options.getProjectExclusionPattern()).matcher(projectId).matches();
	}

	/** Collects the compared parts of the configuration. */
	private static TreeMap<String, String> collectConfiguration(ProjectConfiguration configuration) {
		TreeMap<String, String> inputs = new TreeMap<>();
		inputs.put("name", configuration.getName());
		inputs.put("analysis-profile", String.valueOf(configuration.getAnalysisProfileName()));
		List<ConnectorConfiguration> connectors = configuration.getConnectors();
		for (int i = 0; i < connectors.size(); i++) {
			inputs.put("connector-" + i, connectors.get(i).getType());
		}
		return inputs;
	}

	/** Collects the number of commits and, for detailed snapshots, each commit's author. */
	private TreeMap<String, String> collectCommits(ProjectInfo project,
			InstanceComparisonSnapshotCreationOptions options) throws StorageException {
		List<RepositoryLogEntryAggregate> entries = indexLayer
				.openProjectIndex(project.getInternalId(), RepositoryLogIndex.class, null)
				.getEntries(0, options.getEndTimestamp());
		TreeMap<String, String> inputs = new TreeMap<>();
		inputs.put("count", String.valueOf(entries.size()));
		if (options.isDetailedSnapshot()) {
			for (RepositoryLogEntryAggregate entry : entries) {
				inputs.put(entry.getCommit().getTimestamp() + " " + entry.getRevision(), entry.getAuthor());
			}
		}
		return inputs;
	}
}
