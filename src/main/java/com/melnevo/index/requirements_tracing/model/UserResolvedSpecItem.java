package com.melnevo.index.requirements_tracing.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** A {@link SpecItem} together with the users its assignee, author and further assignees resolve to. */
@ExportToTypeScript
public class UserResolvedSpecItem extends SpecItem {

	private static final long serialVersionUID = 1L;

	/** The user of the assignee, <code>null</code> if the alias resolves to none. */
	@JsonProperty("assigneeUser")
	private final @Nullable User assigneeUser;

	/** The user of the author, <code>null</code> if the alias resolves to none. */
	@JsonProperty("authorUser")
	private final @Nullable User authorUser;

	/** The users of the further assignees that could be resolved. */
	@JsonProperty("additionalAssigneeUsers")
	private final ArrayList<User> additionalAssigneeUsers;

	/** Copy constructor. */
	public UserResolvedSpecItem(UserResolvedSpecItem other) {
		this(other, other.assigneeUser, other.authorUser, other.additionalAssigneeUsers);
	}

	public UserResolvedSpecItem(SpecItem specItem, @Nullable User assigneeUser, @Nullable User authorUser,
			List<User> additionalAssigneeUsers) {
		super(specItem);
		this.assigneeUser = assigneeUser;
		this.authorUser = authorUser;
		this.additionalAssigneeUsers = new ArrayList<>(additionalAssigneeUsers);
	}

	/** Returns the user of the assignee, <code>null</code> if unresolved. */
	public @Nullable User getAssigneeUser() {
		return assigneeUser;
	}

	/** Returns the user of the author, <code>null</code> if unresolved. */
	public @Nullable User getAuthorUser() {
		return authorUser;
	}

	/** Returns the users of the further assignees. */
	public List<User> getAdditionalAssigneeUsers() {
		return additionalAssigneeUsers;
	}
}
