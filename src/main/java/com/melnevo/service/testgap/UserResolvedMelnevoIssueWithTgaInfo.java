package com.melnevo.service.testgap;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * A {@link MelnevoIssueWithTgaInfo} with the users behind its assignee and author aliases.
 */
@ExportToTypeScript
public class UserResolvedMelnevoIssueWithTgaInfo extends MelnevoIssueWithTgaInfo {

	/** The user of the assignee, <code>null</code> if the alias resolves to none. */
	@JsonProperty("assigneeUser")
	private final @Nullable User assigneeUser;

	/** The user of the author, <code>null</code> if the alias resolves to none. */
	@JsonProperty("authorUser")
	private final @Nullable User authorUser;

	/** Constructor. */
	public UserResolvedMelnevoIssueWithTgaInfo(MelnevoIssueWithTgaInfo issue, @Nullable User assigneeUser,
			@Nullable User authorUser) {
		super(issue, issue.getTgaSummary());
		this.assigneeUser = assigneeUser;
		this.authorUser = authorUser;
	}
}
