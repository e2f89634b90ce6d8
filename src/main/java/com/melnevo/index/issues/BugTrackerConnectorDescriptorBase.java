package com.melnevo.index.issues;

import com.melnevo.index.issues.model.ExternalToolIssueCustomField;

import java.util.List;

import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import org.solmerio.engine.index.configuration.model.EConnectorType;
import org.solmerio.engine.index.configuration.model.EIssueTracker;

/** Base class of the connectors that import issues from an issue tracker. */
public abstract class BugTrackerConnectorDescriptorBase extends ConnectorDescriptorBase {

	/** Constructor. */
	protected BugTrackerConnectorDescriptorBase(EIssueTracker issueTracker) {
		super(issueTracker, EConnectorType.ISSUE_TRACKER);
	}

	/** Fetches the definitions of the custom fields of the issues from the tracker. */
	public abstract List<ExternalToolIssueCustomField> fetchCustomFields()
			throws BugTrackerException, InterruptedException;
}
