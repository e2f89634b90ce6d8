package com.melnevo.index.repository.git.common;

import com.melnevo.index.findings.calculation.FindingDeltaCalculator;
import com.melnevo.index.findings.calculation.FindingsCalculationInfo;
import com.melnevo.index.merge_request.voting.VotingRecord;
import com.melnevo.index.merge_request.voting.VotingRecordIndex;

import java.util.List;

import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.run.PostRevisionAnalysisTriggerBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;

/**
 * Base class of the post-revision triggers that vote on the commits of a code review platform with the analysis
 * results. What a connector votes with is enabled by its options. The trigger's commit passes if it adds no findings to
 * its first parent; the vote is recorded in the {@link VotingRecordIndex} and sent to the platform.
 */
public abstract class CommitVotingTriggerBase extends PostRevisionAnalysisTriggerBase {

	/** Option enabling the findings in votes. */
	public static final String FINDINGS_INTEGRATION_OPTION = "Enable Findings integration for merge requests";

	/** Option enabling the test gaps in votes. */
	public static final String TEST_GAP_INTEGRATION_OPTION = "Enable Test Gap integration for merge requests";

	/** Option enabling the commit alerts in votes. */
	public static final String COMMIT_ALERTS_INTEGRATION_OPTION = "Enable Commit Alerts for merge requests";

	@Override
	public void execute() throws Exception {
		CommitDescriptor commit = new CommitDescriptor(jobDescriptor.getSchedulingCommit());
		ProjectStorageSystem storageSystem = indexLayer
				.openNonCommitResolvingProjectStorageSystem(jobDescriptor.getInternalProjectId());
		ParentedCommitDescriptor parentedCommit = storageSystem.openProjectIndex(CommitDescriptorIndex.class, null)
				.getCommit(commit);
		List<TrackedFinding> addedFindings = List.of();
		if (parentedCommit != null && !parentedCommit.getParentCommits().isEmpty()) {
			addedFindings = FindingDeltaCalculator.computeUnfilteredDelta("", parentedCommit.getFirstParentCommit(),
					commit, new FindingsCalculationInfo(storageSystem), true).getAddedFindings();
		}
		VotingRecord record = new VotingRecord(commit,
				addedFindings.isEmpty() ? VotingRecord.EVotingState.POSITIVE : VotingRecord.EVotingState.NEGATIVE);
		vote(record, addedFindings);
		storageSystem.openProjectIndex(VotingRecordIndex.class, null).setEntry(record);
	}

	/** Sends the vote on the commit, with the findings it adds, to the platform. */
	protected abstract void vote(VotingRecord record, List<TrackedFinding> addedFindings) throws Exception;

	/** Whether the connector votes with findings. */
	public static boolean isFindingsIntegrationEnabled(ConnectorConfiguration connector) {
		return Boolean.parseBoolean(connector.getOptionValue(FINDINGS_INTEGRATION_OPTION));
	}

	/** Whether the connector votes with test gaps. */
	public static boolean isTestGapIntegrationEnabled(ConnectorConfiguration connector) {
		return Boolean.parseBoolean(connector.getOptionValue(TEST_GAP_INTEGRATION_OPTION));
	}

	/** Whether the connector votes with commit alerts. */
	public static boolean isCommitAlertsIntegrationEnabled(ConnectorConfiguration connector) {
		return Boolean.parseBoolean(connector.getOptionValue(COMMIT_ALERTS_INTEGRATION_OPTION));
	}
}
