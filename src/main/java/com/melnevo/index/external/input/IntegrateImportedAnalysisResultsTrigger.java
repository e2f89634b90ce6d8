package com.melnevo.index.external.input;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.melnevo.index.external.ExternalAnalysisPartitionIndex;
import com.melnevo.index.external.ExternalAnalysisResultIndex;
import com.melnevo.index.external.status.EExternalAnalysisProcessingStatus;
import com.melnevo.index.external.status.ExternalAnalysisProcessingStepInfo;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;
import com.melnevo.index.external.status.ExternalAnalysisStatusInfo;
import com.melnevo.index.external.update.ExternalResultsPartitionLastUpdateIndex;
import com.melnevo.index.project.ExternalMetricsDescriptionIndex;
import com.melnevo.index.testcoverage.LineCoverageIndex;
import com.melnevo.index.testgap.MethodExecutionTracker;
import com.melnevo.index.testgap.trend.TestCoverageDeltaIndex;
import com.melnevo.index.tracking.ExternalFindingsTracker;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.CommitChildrenIndex;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.resource.ExternalAnalysisReportArchiveIndex;
import org.solmerio.engine.index.resource.metrics.HiddenMetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.IMetricSource;
import org.solmerio.engine.index.resource.metrics.IndexMetricSource;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndexSynchronizerBase;
import org.solmerio.engine.index.resource.metrics.MetricSchemaIndex;
import org.solmerio.engine.index.resource.metrics.MetricTrendIndex;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.MetricSchemaChangeEntry;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoLineCoverage;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoMetricSchemaChange;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoMetrics;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoReport;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Integrates the data of a committed external upload session into the external analysis results of the project. The
 * job is scheduled for the commit of the session; it stores the data per uniform path and partition, records the
 * partition's data kinds and last update, adds a processing step to the upload status and removes the session data.
 */
public class IntegrateImportedAnalysisResultsTrigger extends PrivilegedTriggerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Key under which data without uniform path (project-level data) is stored. */
	public static final String PROJECT_DATA_PATH = "";

	/** Name of the project's code metric schema index. */
	private static final String METRIC_SCHEMA_INDEX = "metric-schema";

	@Override
	public void execute() throws StorageException {
		InternalProjectId projectId = jobDescriptor.getInternalProjectId();
		CommitDescriptor commit = jobDescriptor.getSchedulingCommit();
		ExternalAnalysisImportSessionIndex sessionIndex = indexLayer
				.openNonHistorizedProjectIndex(ExternalAnalysisImportSessionIndex.class, projectId);
		Optional<ExternalAnalysisSessionInfo> session = sessionIndex.getSessionInfoByCommit(commit);
		if (session.isEmpty() || session.get().getState() == ExternalAnalysisSessionInfo.ESessionState.DELETED) {
			LOGGER.warn("No committed external upload session found for commit " + commit + " in project "
					+ projectId);
			return;
		}

		ExternalAnalysisStatusIndex statusIndex = indexLayer
				.openNonHistorizedProjectIndex(ExternalAnalysisStatusIndex.class, projectId);
		try {
			integrate(projectId, session.get(), sessionIndex.getImportInfos(commit));
			sessionIndex.removeIntegratedSession(session.get());
			addProcessingStep(statusIndex, commit, true, "Integrated external upload into partition "
					+ session.get().getPartition());
		} catch (StorageException | RuntimeException e) {
			addProcessingStep(statusIndex, commit, false, "Integration failed: " + e.getMessage());
			throw e;
		}
	}

	/**
	 * Writes the uploaded data at the session's commit; newer commits of the stores uploads write are replayed on top
	 * of it.
	 */
	private void integrate(InternalProjectId projectId, ExternalAnalysisSessionInfo session,
			List<ExternalAnalysisImportInfos> uploads) throws StorageException {
		CommitDescriptor commit = getIntegrationCommit(projectId, session);
		ExternalResultsReplay.writeAndReplayNewerCommits(indexLayer, projectId, commit, () -> integrate(indexLayer,
				projectId, commit, session.getPartition(), session.getMessage(), session.getCommit(), uploads));
	}

	/**
	 * Writes the uploaded data of the partition at the commit; its reports are archived under the given commit
	 * unless that is <code>null</code>.
	 */
	/* package */ static void integrate(IndexLayer indexLayer, InternalProjectId projectId, CommitDescriptor commit,
			String partition, String message, @Nullable CommitDescriptor reportCommit,
			List<ExternalAnalysisImportInfos> uploads) throws StorageException {
		Map<String, ExternalAnalysisImportInfos> dataByPath = new LinkedHashMap<>();
		Set<String> dataKinds = new HashSet<>();
		PairList<String, String> reports = new PairList<>();
		PairList<String, LineCoverageInfo> coverage = new PairList<>();
		List<MetricSchemaChangeEntry> externalMetrics = null;
		PairList<String, PairList<String, Serializable>> metricValues = new PairList<>();
		for (ExternalAnalysisImportInfos upload : uploads) {
			for (ExternalAnalysisImportInfo<?> info : upload.getInfos()) {
				String path = info.getUniformPath();
				if (path == null) {
					path = PROJECT_DATA_PATH;
				}
				dataByPath.computeIfAbsent(path, key -> new ExternalAnalysisImportInfos()).addInfo(info);
				dataKinds.add(getDataKind(info));
				if (info instanceof ExternalAnalysisImportInfoReport report) {
					reports.addAll(report.getData());
				} else if (info instanceof ExternalAnalysisImportInfoLineCoverage lineCoverage) {
					coverage.add(path, lineCoverage.getData());
				} else if (info instanceof ExternalAnalysisImportInfoMetricSchemaChange schemaChange) {
					externalMetrics = schemaChange.getData();
				} else if (info instanceof ExternalAnalysisImportInfoMetrics metrics) {
					metricValues.add(path, metrics.getData());
				}
			}
		}

		addCommitAfterLatestCommitOfBranch(indexLayer, projectId, commit);
		HistoryAccessOption writeOption = HistoryAccessOption.readHeadWriteTimestamp(commit.getBranchName(),
				commit.getTimestamp());
		ExternalAnalysisResultIndex resultIndex = indexLayer.openProjectIndex(projectId,
				ExternalAnalysisResultIndex.class, writeOption);
		KeyDelta delta = resultIndex.storeResults(commit, partition, message, dataByPath);
		ExternalFindingsTracker.trackPartition(indexLayer, projectId, writeOption, commit, partition, dataByPath,
				delta.getAllKeysAsStrings());
		indexLayer.openProjectIndex(projectId, ExternalResultsPartitionLastUpdateIndex.class, writeOption)
				.setValue(partition, commit);
		indexLayer.openNonHistorizedProjectIndex(ExternalAnalysisPartitionIndex.class, projectId)
				.addDataKinds(partition, dataKinds);
		indexLayer.openProjectIndex(projectId, LineCoverageIndex.class, writeOption).replacePartition(partition,
				coverage);
		MethodExecutionTracker.trackPartition(indexLayer, projectId, writeOption, commit, partition, coverage);
		if (!coverage.isEmpty()) {
			indexLayer.openNonHistorizedProjectIndex(TestCoverageDeltaIndex.class, projectId)
					.addCoverageUpload(partition, commit.getTimestamp());
		}
		if (externalMetrics != null) {
			applyExternalMetricsToSchema(indexLayer, projectId, commit, externalMetrics);
		}
		if (!metricValues.isEmpty()) {
			storeMetricValues(indexLayer, projectId, writeOption, commit, metricValues);
		}
		if (!reports.isEmpty() && reportCommit != null) {
			indexLayer.openNonHistorizedProjectIndex(ExternalAnalysisReportArchiveIndex.class, projectId)
					.storeReports(reportCommit, reports);
		}
	}

	/**
	 * Sets the external metrics of the project's code metric schema to the given ones: the entries whose metric source
	 * reads the ID of a stored external metric description are replaced by the given entries, appended after the
	 * other metrics.
	 */
	private static void applyExternalMetricsToSchema(IndexLayer indexLayer, InternalProjectId projectId,
			CommitDescriptor commit, List<MetricSchemaChangeEntry> externalMetrics) throws StorageException {
		Set<String> externalMetricIds = new HashSet<>();
		for (MetricSchemaChangeEntry entry : indexLayer.openGlobalIndex(ExternalMetricsDescriptionIndex.class)
				.getAllMetrics()) {
			externalMetricIds.add(entry.getMetricId());
		}
		// the schema is kept unbranched, as the project's creation writes it
		MetricSchemaIndex schemaIndex = indexLayer.openProjectIndex(projectId, MetricSchemaIndex.class,
				METRIC_SCHEMA_INDEX, HistoryAccessOption.readHeadWriteTimestampUnbranched(commit.getTimestamp()));
		List<MetricDirectorySchemaEntry> entries = new ArrayList<>(schemaIndex.getFullSchema().getAllEntries());
		List<IMetricSource> sources = schemaIndex.getMetricSources();
		for (int i = sources.size() - 1; i >= 0; i--) {
			if (sources.get(i) instanceof IndexMetricSource source
					&& externalMetricIds.contains(source.getMetricPartition())) {
				sources.remove(i);
				entries.remove(i);
			}
		}
		Set<String> addedIds = new HashSet<>();
		for (MetricSchemaChangeEntry entry : externalMetrics) {
			if (addedIds.add(entry.getMetricId())) {
				entries.add(entry.getMetricDirectoryEntry());
				sources.add(new IndexMetricSource(entry.getMetricId()));
			}
		}
		schemaIndex.setSchema(new MetricDirectorySchema(entries));
		schemaIndex.setMetricSources(sources);
	}

	/**
	 * Writes the uploaded metric values of the files into the project's metrics index (the metric ID is the
	 * partition) and updates the metric directory and trend of these files.
	 */
	private static void storeMetricValues(IndexLayer indexLayer, InternalProjectId projectId,
			HistoryAccessOption writeOption, CommitDescriptor commit,
			PairList<String, PairList<String, Serializable>> metricValues) throws StorageException {
		Map<String, PairList<String, Serializable>> valuesByMetric = new LinkedHashMap<>();
		for (int i = 0; i < metricValues.size(); i++) {
			PairList<String, Serializable> values = metricValues.getSecond(i);
			for (int j = 0; j < values.size(); j++) {
				valuesByMetric.computeIfAbsent(values.getFirst(j), key -> new PairList<>())
						.add(metricValues.getFirst(i), values.getSecond(j));
			}
		}
		MetricsIndex metricsIndex = indexLayer.openProjectIndex(projectId, MetricsIndex.class,
				MetricsIndex.INDEX_NAME, writeOption);
		metricsIndex.setMetricValues(new ArrayList<>(valuesByMetric.values()), new ArrayList<>(valuesByMetric.keySet()));
		MetricDirectoryIndexSynchronizerBase.updateElements(
				indexLayer.openProjectIndex(projectId, MetricSchemaIndex.class, METRIC_SCHEMA_INDEX,
						HistoryAccessOption.readHeadUnbranched()),
				metricsIndex, indexLayer.openProjectIndex(projectId, MetricDirectoryIndex.class, "metrics-dir",
						writeOption),
				indexLayer.openProjectIndex(projectId, HiddenMetricDirectoryIndex.class, writeOption),
				indexLayer.openProjectIndex(projectId, MetricTrendIndex.class, "metric-trend", writeOption), commit,
				metricValues.extractFirstList());
	}

	/**
	 * Adds the commit (e.g. of an upload) to the branch's commits when it lies after the branch's newest commit, so
	 * that reads at the head of a branch with code see the data written at it (as the analysis of a new commit does).
	 */
	public static void addCommitAfterLatestCommitOfBranch(IndexLayer indexLayer, InternalProjectId projectId,
			CommitDescriptor commit) throws StorageException {
		addCommitAfterLatestCommitOfBranch(indexLayer.openCommitDescriptorIndex(projectId),
				indexLayer.openNonHistorizedProjectIndex(CommitChildrenIndex.class, projectId), commit);
	}

	/** Adds the commit to the commits of its branch, given the project's indexes, if it lies after the newest one. */
	public static void addCommitAfterLatestCommitOfBranch(CommitDescriptorIndex commitDescriptorIndex,
			CommitChildrenIndex commitChildrenIndex, CommitDescriptor commit) throws StorageException {
		Optional<ParentedCommitDescriptor> latestCommit = commitDescriptorIndex
				.getLatestCommitForBranch(commit.getBranchName());
		if (latestCommit.isEmpty() || latestCommit.get().getTimestamp() >= commit.getTimestamp()) {
			return;
		}
		ParentedCommitDescriptor uploadCommit = new ParentedCommitDescriptor(commit,
				List.of(new CommitDescriptor(latestCommit.get())));
		commitDescriptorIndex.insertCommit(uploadCommit);
		commitChildrenIndex.insertAsChildForParents(uploadCommit);
	}

	/**
	 * Returns the commit the data is written at: the session's commit or, if the session asks to move the upload to
	 * the last commit, right after the newest code commit of the branch when that is newer.
	 */
	private CommitDescriptor getIntegrationCommit(InternalProjectId projectId, ExternalAnalysisSessionInfo session)
			throws StorageException {
		CommitDescriptor commit = session.getCommit();
		if (!session.isMoveToLastCommit()) {
			return commit;
		}
		Optional<ParentedCommitDescriptor> lastCommit = indexLayer.openCommitDescriptorIndex(projectId)
				.getLatestCommitForBranch(commit.getBranchName());
		if (lastCommit.isPresent() && lastCommit.get().getTimestamp() >= commit.getTimestamp()) {
			return new CommitDescriptor(commit.getBranchName(), lastCommit.get().getTimestamp() + 1);
		}
		return commit;
	}

	/** Returns the kind of the data as named in JSON (e.g. "findings" or "line-coverage"). */
	private static String getDataKind(ExternalAnalysisImportInfo<?> info) {
		for (JsonSubTypes.Type type : ExternalAnalysisImportInfo.class.getAnnotation(JsonSubTypes.class).value()) {
			if (type.value().isInstance(info)) {
				return type.name();
			}
		}
		return info.getClass().getSimpleName();
	}

	/** Appends a processing step to the status of the commit. */
	private static void addProcessingStep(ExternalAnalysisStatusIndex statusIndex, CommitDescriptor commit,
			boolean success, String message) throws StorageException {
		ExternalAnalysisStatusInfo status = statusIndex.getStatus(commit);
		if (status == null) {
			return;
		}
		ExternalAnalysisProcessingStepInfo step = new ExternalAnalysisProcessingStepInfo(
				EExternalAnalysisProcessingStatus.PROCESSED, success);
		step.addMessages(List.of(message));
		status.addProcessingStep(step);
		statusIndex.updateStatus(status);
	}
}
