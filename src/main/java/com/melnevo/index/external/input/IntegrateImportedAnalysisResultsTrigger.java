package com.melnevo.index.external.input;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.melnevo.index.external.ExternalAnalysisPartitionIndex;
import com.melnevo.index.external.ExternalAnalysisResultIndex;
import com.melnevo.index.external.status.EExternalAnalysisProcessingStatus;
import com.melnevo.index.external.status.ExternalAnalysisProcessingStepInfo;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;
import com.melnevo.index.external.status.ExternalAnalysisStatusInfo;
import com.melnevo.index.external.update.ExternalResultsPartitionLastUpdateIndex;
import com.melnevo.index.testcoverage.LineCoverageIndex;
import com.melnevo.index.testgap.trend.TestCoverageDeltaIndex;
import com.melnevo.index.tracking.ExternalFindingsTracker;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.resource.ExternalAnalysisReportArchiveIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoLineCoverage;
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

	/** Writes the uploaded data at the session's commit. */
	private void integrate(InternalProjectId projectId, ExternalAnalysisSessionInfo session,
			List<ExternalAnalysisImportInfos> uploads) throws StorageException {
		Map<String, ExternalAnalysisImportInfos> dataByPath = new LinkedHashMap<>();
		Set<String> dataKinds = new HashSet<>();
		PairList<String, String> reports = new PairList<>();
		PairList<String, LineCoverageInfo> coverage = new PairList<>();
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
				}
			}
		}

		CommitDescriptor commit = getIntegrationCommit(projectId, session);
		HistoryAccessOption writeOption = HistoryAccessOption.readHeadWriteTimestamp(commit.getBranchName(),
				commit.getTimestamp());
		ExternalAnalysisResultIndex resultIndex = indexLayer.openProjectIndex(projectId,
				ExternalAnalysisResultIndex.class, writeOption);
		KeyDelta delta = resultIndex.storeResults(commit, session.getPartition(), session.getMessage(), dataByPath);
		ExternalFindingsTracker.trackPartition(indexLayer, projectId, writeOption, commit, session.getPartition(),
				dataByPath, delta.getAllKeysAsStrings());
		indexLayer.openProjectIndex(projectId, ExternalResultsPartitionLastUpdateIndex.class, writeOption)
				.setValue(session.getPartition(), commit);
		indexLayer.openNonHistorizedProjectIndex(ExternalAnalysisPartitionIndex.class, projectId)
				.addDataKinds(session.getPartition(), dataKinds);
		indexLayer.openProjectIndex(projectId, LineCoverageIndex.class, writeOption)
				.replacePartition(session.getPartition(), coverage);
		if (!coverage.isEmpty()) {
			indexLayer.openNonHistorizedProjectIndex(TestCoverageDeltaIndex.class, projectId)
					.addCoverageUpload(session.getPartition(), commit.getTimestamp());
		}
		if (!reports.isEmpty()) {
			indexLayer.openNonHistorizedProjectIndex(ExternalAnalysisReportArchiveIndex.class, projectId)
					.storeReports(session.getCommit(), reports);
		}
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
