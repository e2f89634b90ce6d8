/*
 * Runs after a revision analysis: it loads the project's Jira connector from storage and stops
 * unless its issue update is enabled. It then reads the issues mapped to the scheduling commit and
 * keeps those of this connector. For each, it computes the finding churn on the commit's branch
 * and writes a three-count text into the configured Jira field through the connector's client.
 * Whether resolved findings are hidden is read once per run from the project configuration.
 */
package com.melnevo.index.issues.jira;

import com.melnevo.index.findings.calculation.FindingsServiceUtils;
import com.melnevo.index.issues.jira.client.JiraClient;
import com.melnevo.index.tracking.FindingChurnList;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.configuration.model.EIssueTracker;
import org.solmerio.engine.index.configuration.project.ConnectorUtils;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndex;
import org.solmerio.engine.index.run.PostRevisionAnalysisTriggerBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MelnevoIssue.MelnevoIssueId;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;

/**
 * Pushes the latest data of the issues of the analysed commit into the Jira issues, as the issue update configuration
 * of the project's Jira connector asks: the counts of the finding badge of each issue (added findings, findings in
 * changed code, removed findings) into the configured field.
 */
public class JiraIssueUpdatePostAnalysisTrigger extends PostRevisionAnalysisTriggerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	public void execute() throws Exception {
		JiraIssueTrackerConnectorDescriptor connector = (JiraIssueTrackerConnectorDescriptor) ConnectorUtils
				.loadIssueTrackerConnectorFromStorage(jobDescriptor.getInternalProjectId(), indexLayer, EIssueTracker.JIRA);
		if (!connector.getIssueUpdateConfiguration().isEnabled()) {
			return;
		}
		String findingsBadgeField = connector.getIssueUpdateConfiguration().getFindingsBadgeField();
		ProjectStorageSystem storageSystem = indexLayer.openProjectStorageSystem(jobDescriptor.getInternalProjectId());
		RepositoryCommitIssueMappingIndex mappingIndex = storageSystem
				.openProjectIndex(RepositoryCommitIssueMappingIndex.class, null);
		// Read once before the loop, so every issue of the commit uses the same setting.
		boolean hideResolvedFindings = JiraConnectorUtils.shouldHideResolveFindingsInBadges(storageSystem, LOGGER);
		CommitDescriptor commit = jobDescriptor.getSchedulingCommit();
		List<MelnevoIssueId> issueIds = mappingIndex.getIssuesForCommit(commit);
		if (issueIds == null) {
			// the commit names no issue
			return;
		}
		JiraClient client = connector.createClient();
		for (MelnevoIssueId issueId : issueIds) {
			// The mapping can hold issue IDs of any connector of the project; only those carrying
			// this connector's identifier are sent to its Jira server.
			if (!issueId.getConnectorId().equals(connector.getConnectorIdentifier())) {
				continue;
			}
			Optional<FindingChurnList> churn = FindingsServiceUtils.getBlacklistAwareFindingChurnForIssue(storageSystem,
					issueId, commit.getBranchName(), mappingIndex, hideResolvedFindings);
			// An empty churn gives zeros; e.g. 2 added, 1 in changed code and none removed yield
			// "2 added, 1 in changed code, 0 removed findings".
			String badgeData = churn.map(list -> list.getAddedFindings().size()).orElse(0) + " added, "
					+ churn.map(list -> list.getFindingsInChangedCode().size()).orElse(0) + " in changed code, "
					+ churn.map(list -> list.getRemovedFindings().size()).orElse(0) + " removed findings";
			LOGGER.debug("Updating Jira issue {}: {}", issueId, badgeData);
			// Only the badge field is sent, keyed by the configured field ID, for the issue named
			// by its external ID.
			client.updateIssueFields(issueId.getExternalId(), Map.of(findingsBadgeField, badgeData));
		}
	}
}
