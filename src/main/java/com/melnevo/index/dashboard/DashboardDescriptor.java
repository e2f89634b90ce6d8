package com.melnevo.index.dashboard;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.shared.data.User;

/**
 * Describes a dashboard: its name and owner (together the qualified name {@code owner/name}), the
 * widget layout as JSON and the users and groups it is shared with.
 */
public class DashboardDescriptor {

	/** The name of the dashboard, unique per owner. */
	@JsonProperty("name")
	public String name;

	/** The user owning the dashboard. */
	@JsonProperty("owner")
	public String owner;

	/** The user who last stored the dashboard. */
	@JsonProperty("author")
	public String author;

	/** An optional comment. */
	@JsonProperty("comment")
	public String comment;

	/** The widget layout of the dashboard. */
	@JsonProperty("descriptor")
	private JsonNode descriptor;

	/** The users and groups the dashboard is shared with. */
	@JsonProperty("accessEntries")
	private List<DashboardAccessEntry> accessEntries = new ArrayList<>();

	/** Returns the qualified name {@code owner/name}. */
	@JsonIgnore
	public String getQualifiedName() {
		return owner + "/" + name;
	}

	/** Returns the widget layout. */
	public JsonNode getDescriptor() {
		return descriptor;
	}

	/** Sets the widget layout. */
	public void setDescriptor(JsonNode descriptor) {
		this.descriptor = descriptor;
	}

	/** Returns the (modifiable) access entries. */
	public List<DashboardAccessEntry> getAccessEntries() {
		if (accessEntries == null) {
			accessEntries = new ArrayList<>();
		}
		return accessEntries;
	}

	/**
	 * Returns whether the user has the given right on the dashboard: as owner, through the
	 * permissions on the dashboard (e.g. as administrator), through an access entry for the user or
	 * one of the user's groups, or through the corresponding permission on one of the projects the
	 * dashboard refers to.
	 */
	public boolean mayBeAccessedBy(User user, ServicePermissions permissions, EDashboardAccessRight accessRight)
			throws StorageException {
		if (user.getUsername().equals(owner)) {
			return true;
		}
		EBasicPermission basicPermission = EBasicPermission.VIEW;
		EProjectPermission projectPermission = EProjectPermission.VIEW;
		if (accessRight == EDashboardAccessRight.READ_WRITE) {
			basicPermission = EBasicPermission.EDIT;
			projectPermission = EProjectPermission.EDIT;
		}
		if (permissions.hasBasicPermission(EBasicPermissionScope.DASHBOARDS, getQualifiedName(), basicPermission)) {
			return true;
		}
		for (DashboardAccessEntry entry : getAccessEntries()) {
			if (entry.getAccessRight().includes(accessRight) && isEntryOf(entry, user)) {
				return true;
			}
		}
		for (PublicProjectId projectId : DashboardUtils.extractProjectNamesFromDashboard(descriptor)) {
			if (permissions.checkForExistingProject(projectId)
					&& permissions.userHasProjectPermission(projectId, projectPermission)) {
				return true;
			}
		}
		return false;
	}

	private static boolean isEntryOf(DashboardAccessEntry entry, User user) {
		if (entry.getType() == DashboardAccessEntry.EType.USER) {
			return user.getUsername().equals(entry.getName());
		}
		return user.getGroupIds().contains(entry.getName());
	}
}
