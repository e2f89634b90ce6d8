package com.melnevo.index.commit_alert;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.index.shared.CommitDescriptor;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** The alerts raised for a commit (e.g. a file changed that should have been changed with others). */
public class CommitAlerts extends CommitAssociatedObjectBase {

	private static final long serialVersionUID = 1L;

	/** The messages of the alerts. */
	@JsonProperty("alerts")
	private final List<String> alerts;

	/** Constructor. */
	@JsonCreator
	public CommitAlerts(@JsonProperty(COMMIT_PROPERTY) CommitDescriptor commit,
			@JsonProperty("alerts") List<String> alerts) {
		super(commit);
		this.alerts = new ArrayList<>(alerts);
	}

	/** @see #alerts */
	public List<String> getAlerts() {
		return alerts;
	}

	/** Returns the number of alerts. */
	public int getAlertCount() {
		return alerts.size();
	}
}
