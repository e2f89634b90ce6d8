package com.melnevo.index.issues.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** A {@link MelnevoIssue} together with the users its assignee and author resolve to. */
@ExportToTypeScript
public class UserResolvedMelnevoIssue extends MelnevoIssue {

	private static final long serialVersionUID = 1L;

	/** The user of the assignee, <code>null</code> if the alias resolves to none. */
	@JsonProperty("assigneeUser")
	private final @Nullable User assigneeUser;

	/** The user of the author, <code>null</code> if the alias resolves to none. */
	@JsonProperty("authorUser")
	private final @Nullable User authorUser;

	public UserResolvedMelnevoIssue(MelnevoIssue issue, @Nullable User assigneeUser, @Nullable User authorUser) {
		super(issue);
		this.assigneeUser = assigneeUser;
		this.authorUser = authorUser;
	}

	/** Returns the user of the assignee, <code>null</code> if unresolved. */
	public @Nullable User getAssigneeUser() {
		return assigneeUser;
	}

	/** Returns the user of the author, <code>null</code> if unresolved. */
	public @Nullable User getAuthorUser() {
		return authorUser;
	}
}
