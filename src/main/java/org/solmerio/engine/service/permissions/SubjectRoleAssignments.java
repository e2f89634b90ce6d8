package org.solmerio.engine.service.permissions;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.shared.ESubjectType;
import org.solmerio.engine.index.shared.ISubject;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * All roles assigned to a single subject (user, group or project), by role name. This is the value stored per
 * subject in the {@link PermissionIndex}.
 */
@ExportToTypeScript
public class SubjectRoleAssignments implements ISubject, Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The id of the subject. */
	@JsonProperty("subjectId")
	private final String subjectId;

	/** The type of the subject. */
	@JsonProperty("subjectType")
	private final ESubjectType subjectType;

	/** Names of the global roles. */
	@JsonProperty("globalRoleNames")
	private final Set<String> globalRoleNames = new HashSet<>();

	/** Names of the project roles the subject has on all projects. */
	@JsonProperty("globalProjectRoles")
	private final Set<String> globalProjectRoles = new HashSet<>();

	/** Names of the project roles per project. */
	@JsonProperty("projectRoles")
	private final Map<PublicProjectId, Set<String>> projectRoles = new HashMap<>();

	/** Names of the basic roles the subject has on all instances of a scope. */
	@JsonProperty("globalBasicRoles")
	private final Map<EBasicPermissionScope, Set<String>> globalBasicRoles = new EnumMap<>(
			EBasicPermissionScope.class);

	/** Names of the basic roles per scope and instance. */
	@JsonProperty("basicRoles")
	private final Map<EBasicPermissionScope, Map<String, Set<String>>> basicRoles = new EnumMap<>(
			EBasicPermissionScope.class);

	/** Creates empty assignments for the given subject. */
	public SubjectRoleAssignments(String subjectId, ESubjectType subjectType) {
		this.subjectId = subjectId;
		this.subjectType = subjectType;
	}

	/** Copies the assignments of the other subject to a subject with the given id. */
	SubjectRoleAssignments(String subjectId, SubjectRoleAssignments other) {
		this(subjectId, other.subjectType);
		globalRoleNames.addAll(other.globalRoleNames);
		globalProjectRoles.addAll(other.globalProjectRoles);
		other.projectRoles.forEach((projectId, roles) -> projectRoles.put(projectId, new HashSet<>(roles)));
		other.globalBasicRoles.forEach((scope, roles) -> globalBasicRoles.put(scope, new HashSet<>(roles)));
		other.basicRoles.forEach((scope, rolesByInstance) -> rolesByInstance.forEach(
				(instanceId, roles) -> getBasicRolesForInstance(scope, instanceId).addAll(roles)));
	}

	@Override
	public String getSubjectId() {
		return subjectId;
	}

	@Override
	public ESubjectType getSubjectType() {
		return subjectType;
	}

	/** Returns the names of the global roles. */
	public Set<String> getGlobalRoleNames() {
		return globalRoleNames;
	}

	/** Returns the names of the project roles valid for all projects. */
	public Set<String> getGlobalProjectRoles() {
		return globalProjectRoles;
	}

	/** Returns the project role names by project. */
	public Map<PublicProjectId, Set<String>> getProjectRoles() {
		return projectRoles;
	}

	/** Returns the (modifiable) project role names for a single project. */
	Set<String> getProjectRolesForProject(PublicProjectId projectId) {
		return projectRoles.computeIfAbsent(projectId, key -> new HashSet<>());
	}

	/** Returns the names of the basic roles valid for all instances of the scope. */
	public Set<String> getGlobalBasicRoles(EBasicPermissionScope scope) {
		return globalBasicRoles.computeIfAbsent(scope, key -> new HashSet<>());
	}

	/** Returns the basic role names by instance for the scope. */
	public Map<String, Set<String>> getBasicRoles(EBasicPermissionScope scope) {
		return basicRoles.getOrDefault(scope, CollectionUtils.emptyMap());
	}

	/** Returns the (modifiable) basic role names for a single instance. */
	Set<String> getBasicRolesForInstance(EBasicPermissionScope scope, String instanceId) {
		return PermissionUtils.getNestedSetSafe(basicRoles, scope, instanceId);
	}

	/** Removes the basic role entries of the given instance and returns them (may be null). */
	Set<String> removeBasicRolesForInstance(EBasicPermissionScope scope, String instanceId) {
		Map<String, Set<String>> rolesByInstance = basicRoles.get(scope);
		if (rolesByInstance == null) {
			return null;
		}
		return rolesByInstance.remove(instanceId);
	}

	/** Drops empty sets and maps, so that equal assignments also look equal. */
	void cleanUp() {
		projectRoles.values().removeIf(Set::isEmpty);
		globalBasicRoles.values().removeIf(Set::isEmpty);
		basicRoles.values().forEach(rolesByInstance -> rolesByInstance.values().removeIf(Set::isEmpty));
		basicRoles.values().removeIf(Map::isEmpty);
	}

	/** Returns whether no role at all is assigned. */
	boolean isEmpty() {
		cleanUp();
		return globalRoleNames.isEmpty() && globalProjectRoles.isEmpty() && projectRoles.isEmpty()
				&& globalBasicRoles.isEmpty() && basicRoles.isEmpty();
	}
}
