package org.solmerio.engine.index.configuration.model;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Enumeration of supported connector types */
@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
public enum EConnectorType {
	/** Repositories, like Git, SVN, TFVC */
	SOURCE_CODE_REPOSITORY("Source Code Repository", ERepositoryConnector.class),
	/** Issue trackers, like Jira or Github */
	ISSUE_TRACKER("Issue Tracker", EIssueTracker.class),
	/** Requirements Management Tools, like Polarion */
	REQUIREMENTS_MANAGEMENT_TOOL("Requirements Management Tool", ERequirementsManagementTool.class);
	
	/** The name of the type as it should be displayed in the UI */
	public final String displayName;
	/** The enum of all connectors of this type */
	public final Class<? extends IConnectorEnum<?>> connectorEnumClass;

	/**
	 * The bound requires the connector enum to implement IConnectorEnum. For example,
	 * ISSUE_TRACKER points to EIssueTracker, which does.
	 */
	private EConnectorType(String name, Class<? extends IConnectorEnum<?>> connectorEnumClass) {
		this.displayName = name;
		this.connectorEnumClass = connectorEnumClass;
	}
}
