package com.melnevo.service.audit.benchmark;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.service.audit.benchmark.ProjectBenchmarkDownloadService.BenchmarkResult;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.MetricSchemaIndex;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.ProjectIdBase;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.IMelnevoServiceInfo;
import org.solmerio.engine.service.permissions.PermissionLookup;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Class containing the logic for the calculation of the metric benchmark data.
 */
public class MetricBenchmarkComputation {

	/** Used for anonymization of project names. */
	private static final int NUM_CHARACTERS = 26;

	/** The concrete api logic service info. */
	private final IMelnevoServiceInfo serviceInfo;

	/** Helper for project permission checks. */
	private final PermissionLookup<EProjectPermission> permissionLookup;

	/** Constructor. */
	public MetricBenchmarkComputation(IMelnevoServiceInfo storageInfo,
			PermissionLookup<EProjectPermission> permissionLookup) {
		this.serviceInfo = storageInfo;
		this.permissionLookup = permissionLookup;
	}

	/**
	 * Returns the benchmark results of all projects with the given metric. The
	 * resulting list includes first the benchmark projects in
	 * nonAnonymizedProjectIds and then the anonymized benchmark projects in
	 * anonymizedProjectIds.
	 */
	public List<BenchmarkResult> getBenchmarkResults(String metricName,
			List<PublicProjectId> nonAnonymizedProjectIds, List<PublicProjectId> anonymizedProjectIds)
			throws StorageException {
		// Non-anonymized results come first. Within each group, the order follows the requested
		// ids.
		ProjectIndex projectIndex = serviceInfo.getGlobalStorageSystem().openGlobalIndex(ProjectIndex.class);
		List<BenchmarkResult> benchmarkResults = new ArrayList<>();
		benchmarkResults.addAll(getBenchmarkResults(metricName, nonAnonymizedProjectIds, projectIndex, false));
		benchmarkResults.addAll(getBenchmarkResults(metricName, anonymizedProjectIds, projectIndex, true));
		return benchmarkResults;
	}

	/** Returns the benchmark results of multiple projects for a given metric. */
	private List<BenchmarkResult> getBenchmarkResults(String metricName, List<PublicProjectId> projectIds,
			ProjectIndex projectIndex, boolean anonymize) throws StorageException {
		List<BenchmarkResult> benchmarkResults = new ArrayList<>();
		for (PublicProjectId projectId : projectIds) {
			ProjectInfo projectInfo = projectIndex.resolveProject(projectId);
			// Projects the user cannot view are dropped silently. The result may therefore hold
			// fewer entries than ids were requested.
			if (!isPermissionCheckSuccessful(projectInfo)) {
				continue;
			}
			String projectName = projectInfo.getName();
			if (anonymize) {
				// The anonymized name depends on the project's position in the global project
				// list, not on its position in this request.
				projectName = getAnonymizedProjectName(projectInfo.getInternalId(), projectIndex);
			}
			getBenchmarkResultsFor(projectInfo, metricName, projectName).ifPresent(benchmarkResults::add);
		}
		return benchmarkResults;
	}

	/**
	 * Checks whether the user has the view permission for the project, looked
	 * up via all of its public ids.
	 */
	private boolean isPermissionCheckSuccessful(ProjectInfo projectInfo) {
		return permissionLookup
				.getPermissions(CollectionUtils.map(projectInfo.getPublicIds(), ProjectIdBase::toString))
				.contains(EProjectPermission.VIEW);
	}

	/**
	 * Returns an anonymized project name by taking the project into account
	 * which is added in the projectIndex as the n'th project.
	 */
	protected static String getAnonymizedProjectName(InternalProjectId projectId, ProjectIndex projectIndex)
			throws StorageException {
		int index = projectIndex.getAllInternalProjectIds().indexOf(projectId);
		return getAnonymizedProjectName(index);
	}

	/**
	 * Returns an anonymized project name for an arbitrary id. Expects the id to
	 * describe the number of the n'th project such as the n'th project has the
	 * anonymized project name 'A0' for example.
	 */
	protected static String getAnonymizedProjectName(int indexOfProject) {
		// For example, 0 gives "A0", 25 gives "Z0", 26 gives "A1" and 53 gives "B2". Integer
		// division already floors non-negative values.
		int n = indexOfProject % NUM_CHARACTERS;
		int m = (int) Math.floor(indexOfProject / NUM_CHARACTERS);
		return Character.toString((char) (65 + n)) + m;
	}

	/** Returns the benchmark result for the given project and metric. */
	private Optional<BenchmarkResult> getBenchmarkResultsFor(ProjectInfo projectInfo, String metricName,
			String projectNameToUse) throws StorageException {
		ProjectStorageSystem projectStorage = serviceInfo.getProjectStorageSystem(projectInfo);
		CommitDescriptorIndex commitDescriptorIndex = projectStorage.openProjectIndex(CommitDescriptorIndex.class,
				null);
		// Metrics are always read at the head of the default branch.
		HistoryAccessOption historyAccess = HistoryAccessOption.readHead(commitDescriptorIndex.getDefaultBranchName());
		Optional<Object> metricValue = getMetricValue(metricName, projectStorage, historyAccess);
		if (metricValue.isEmpty()) {
			return Optional.empty();
		}
		ELanguage language = getLanguageOfProject(projectInfo);
		long timestamp = getTimeStampOfProject(projectStorage, historyAccess);
		// The possibly anonymized name is used as the project id, and the second argument is left
		// empty.
		BenchmarkResult result = new BenchmarkResult(new PublicProjectId(projectNameToUse), "", timestamp,
				EMelnevoVersion.CURRENT_VERSION, language);
		result.addMetricValue(metricName, metricValue.get());
		return Optional.of(result);
	}

	/** Returns the metric value for the given metric. */
	private static Optional<Object> getMetricValue(String metricName, ProjectStorageSystem projectStorage,
			HistoryAccessOption historyAccess) throws StorageException {
		MetricDirectoryIndex metricDirectoryIndex = projectStorage
				.openProjectIndex(MetricDirectoryIndex.class, "metrics-dir", historyAccess);
		MetricDirectoryEntry metrics = metricDirectoryIndex.getMetricDirectoryEntry("");
		// A project without a stored entry yields no result instead of an error.
		if (metrics == null) {
			return Optional.empty();
		}

		MetricSchemaIndex metricSchemaIndex = projectStorage.openProjectIndex(MetricSchemaIndex.class, "metric-schema",
				historyAccess.cloneToUnbranchedAccessOption());
		MetricDirectorySchema schema = metricSchemaIndex.getPublicSchema();
		int valuePosition = schema.getValuePosition(metricName);

		// An unknown metric name yields -1, and the project is skipped rather than failing the
		// request.
		if (valuePosition == -1) {
			return Optional.empty();
		}
		return Optional.of(metrics.getValue(valuePosition));
	}

	/** Returns the main language of the analyzed project. */
	private ELanguage getLanguageOfProject(ProjectInfo projectInfo) throws StorageException {
		AnalysisProfile analysisProfile = AnalysisProfileUtils.getEmbeddedAnalysisProfile(serviceInfo.getIndexLayer(),
				projectInfo);

		// Unlike the benchmark project listing, this does not require a single language. With
		// several languages, an arbitrary one is reported.
		return CollectionUtils.getAny(analysisProfile.getLanguages());
	}

	/** Returns the timestamp of a project. */
	private static long getTimeStampOfProject(ProjectStorageSystem projectStorage, HistoryAccessOption historyAccess)
			throws StorageException {
		long timestamp = historyAccess.getTimestamp();
		// For head reads, the access option's timestamp is replaced by the newest timestamp in the
		// repository log.
		if (historyAccess.isReadHead()) {
			RepositoryLogIndex logIndex = projectStorage.openProjectIndex(RepositoryLogIndex.class, null);
			timestamp = logIndex.getNewestTimestamp();
		}
		return timestamp;
	}
}
