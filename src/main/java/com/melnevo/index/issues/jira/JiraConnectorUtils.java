package com.melnevo.index.issues.jira;

import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.EIssueTracker;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/** Reads the settings of the Jira connectors of a project. */
public class JiraConnectorUtils {

	/** Name of the Jira connector option that hides resolved findings in the issue badges. */
	public static final String OPTION_HIDE_RESOLVED_FINDINGS_IN_BADGES = "Hide resolved findings in badges";

	private JiraConnectorUtils() {
		// utility class
	}

	/**
	 * Returns whether a Jira connector of the project hides resolved findings in the badges of its issues. A project
	 * without a stored configuration or without a Jira connector shows them.
	 */
	public static boolean shouldHideResolveFindingsInBadges(ProjectStorageSystem storageSystem, Logger logger)
			throws StorageException {
		ProjectConfiguration configuration = storageSystem.openProjectIndex(MetaIndex.class, null)
				.getValue(ProjectConfiguration.class);
		if (configuration == null) {
			return false;
		}
		for (ConnectorConfiguration connector : configuration
				.getConnectorsByName(EIssueTracker.JIRA.getReadableName())) {
			if (Boolean.parseBoolean(connector.getOptionValue(OPTION_HIDE_RESOLVED_FINDINGS_IN_BADGES))) {
				logger.debug("Jira connector {} hides resolved findings in badges", connector.getIdentifier());
				return true;
			}
		}
		return false;
	}
}
