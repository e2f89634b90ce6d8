package com.melnevo.index.repository.git.common;

import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;

/**
 * Base class of the triggers that vote on the commits of a code review platform with the analysis results. What a
 * connector votes with is enabled by its options.
 */
public abstract class CommitVotingTriggerBase extends PrivilegedTriggerBase {

	/** Option enabling the findings in votes. */
	public static final String FINDINGS_INTEGRATION_OPTION = "Enable Findings integration for merge requests";

	/** Option enabling the test gaps in votes. */
	public static final String TEST_GAP_INTEGRATION_OPTION = "Enable Test Gap integration for merge requests";

	/** Option enabling the commit alerts in votes. */
	public static final String COMMIT_ALERTS_INTEGRATION_OPTION = "Enable Commit Alerts for merge requests";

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
