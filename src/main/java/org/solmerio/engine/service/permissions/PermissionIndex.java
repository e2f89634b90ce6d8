package org.solmerio.engine.service.permissions;

import jakarta.ws.rs.BadRequestException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.solmerio.engine.index.shared.ESubjectType;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.ISubject;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.cache.IndexWithCache;
import org.solmerio.engine.persistence.cache.SynchronizedCacheAccess;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.logging.AuditLogs;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.permissions.roles.EBasicRole;
import org.solmerio.engine.service.permissions.roles.GlobalRole;
import org.solmerio.engine.service.permissions.roles.IRole;
import org.solmerio.engine.service.permissions.roles.ProjectRole;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Stores the custom global and project roles and the role assignments of all subjects. The keys are built by
 * {@link PermissionIndexKeyUtils}: one {@link SubjectRoleAssignments} per subject and one entry per role.
 */
@Index(name = PermissionIndex.INDEX_NAME, options = { EStorageOption.BACKUP })
@IndexWithCache(PermissionCache.class)
public class PermissionIndex implements IGlobalIndex {

	/** The index name. */
	public static final String INDEX_NAME = "permissions";

	/** The stored roles and assignments. */
	private final SerializationBasedValueIndex<Serializable> delegate;

	/** The backing store, which provides the update lock. */
	private final IStore store;

	/** The cache of computed permissions, invalidated by every change. */
	private final SynchronizedCacheAccess<PermissionCache> permissionCacheAccess;

	/** Constructor. */
	public PermissionIndex(IStore store, SynchronizedCacheAccess<PermissionCache> permissionCacheAccess) {
		this.store = store;
		this.delegate = new SerializationBasedValueIndex<>(store);
		this.permissionCacheAccess = permissionCacheAccess;
	}

	/** Returns all stored global and project roles. */
	public RoleSchema getRoleSchema() throws StorageException {
		List<GlobalRole> globalRoles = new ArrayList<>();
		delegate.getEntriesStartingWith(PermissionIndexKeyUtils.createAllGlobalRoleKeyPrefix())
				.forEach((key, role) -> globalRoles.add((GlobalRole) role));
		List<ProjectRole> projectRoles = new ArrayList<>();
		delegate.getEntriesStartingWith(PermissionIndexKeyUtils.createAllProjectRoleKeyPrefix())
				.forEach((key, role) -> projectRoles.add((ProjectRole) role));
		return new RoleSchema(globalRoles, projectRoles);
	}

	/**
	 * Returns the role assignments of the given subjects, in the same order. Subjects without assignments get empty
	 * ones.
	 */
	public List<SubjectRoleAssignments> getSubjectRoleAssignments(List<? extends ISubject> subjects)
			throws StorageException {
		List<String> keys = new ArrayList<>();
		subjects.forEach(subject -> keys.add(PermissionIndexKeyUtils.createRoleAssignmentKey(subject)));
		List<Serializable> values = delegate.getValues(keys);
		List<SubjectRoleAssignments> result = new ArrayList<>();
		for (int i = 0; i < subjects.size(); i++) {
			SubjectRoleAssignments assignments = (SubjectRoleAssignments) values.get(i);
			if (assignments == null) {
				assignments = new SubjectRoleAssignments(subjects.get(i).getSubjectId(),
						subjects.get(i).getSubjectType());
			}
			result.add(assignments);
		}
		return result;
	}

	/** Returns the names of the global roles assigned to the subject. */
	public Set<String> getGlobalRoles(ESubjectType subjectType, String subjectId) throws StorageException {
		SubjectRoleAssignments assignments = getAssignments(subjectType, subjectId);
		if (assignments == null) {
			return new HashSet<>();
		}
		return assignments.getGlobalRoleNames();
	}

	/** Returns all project role assignments valid for the project, including the global ones. */
	public Set<RoleAssignmentWithGlobalInfo> getProjectRoles(IProjectId projectId) throws StorageException {
		PublicProjectId publicId = toPublicId(projectId);
		Set<RoleAssignmentWithGlobalInfo> result = new HashSet<>();
		for (SubjectRoleAssignments assignments : getAllAssignments()) {
			addAssignments(result, assignments, assignments.getGlobalProjectRoles(), true);
			addAssignments(result, assignments, assignments.getProjectRoles().get(publicId), false);
		}
		return result;
	}

	/** Returns all basic role assignments valid for the instance, including the global ones for the scope. */
	public Set<RoleAssignmentWithGlobalInfo> getBasicRoles(EBasicPermissionScope scope, String instanceId)
			throws StorageException {
		Set<RoleAssignmentWithGlobalInfo> result = new HashSet<>();
		for (SubjectRoleAssignments assignments : getAllAssignments()) {
			addAssignments(result, assignments, assignments.getGlobalBasicRoles(scope), true);
			addAssignments(result, assignments, assignments.getBasicRoles(scope).get(instanceId), false);
		}
		return result;
	}

	/** Adds an assignment for each of the role names (which may be null) of the subject. */
	private static void addAssignments(Set<RoleAssignmentWithGlobalInfo> result, SubjectRoleAssignments subject,
			Set<String> roleNames, boolean isGlobal) {
		if (roleNames != null) {
			roleNames.forEach(roleName -> result.add(new RoleAssignmentWithGlobalInfo(subject.getSubjectId(),
					subject.getSubjectType(), roleName, isGlobal)));
		}
	}

	/** Makes the subject owner of the instance of the scope. */
	public void makeOwner(ISubject subject, EBasicPermissionScope scope, String instanceId) throws StorageException {
		changeBasicRoleAssignments(scope, instanceId,
				new RoleChange(subject, EBasicRole.OWNER.getReadableName()));
	}

	/** Makes the subject project admin of the project. */
	public void makeProjectAdmin(ISubject subject, ProjectInfo projectInfo) throws StorageException {
		changeProjectRoleAssignments(projectInfo.getPrimaryPublicId(),
				new RoleChange(subject, DefaultProjectRoles.PROJECT_ADMIN_ROLE_NAME));
	}

	/** Removes the project admin role of the subject from all public IDs of the project. */
	public void removeProjectAdmin(ISubject subject, ProjectInfo projectInfo) throws StorageException {
		Set<RoleAssignment> removed = new HashSet<>();
		removed.add(new RoleAssignment(subject, DefaultProjectRoles.PROJECT_ADMIN_ROLE_NAME));
		for (PublicProjectId projectId : projectInfo.getPublicIds()) {
			changeProjectRoleAssignments(projectId, new RoleChange(new HashSet<>(), removed));
		}
	}

	/** Applies the change to the global role assignments. */
	public void changeGlobalRoleAssignments(RoleChange change) throws StorageException {
		applyChange(change, SubjectRoleAssignments::getGlobalRoleNames, "global roles");
	}

	/** Applies the change to the project role assignments valid for all projects. */
	public void changeGlobalProjectRoleAssignments(RoleChange change) throws StorageException {
		applyChange(change, SubjectRoleAssignments::getGlobalProjectRoles, "global project roles");
	}

	/** Applies the change to the role assignments of the project. */
	public void changeProjectRoleAssignments(IProjectId projectId, RoleChange change) throws StorageException {
		PublicProjectId publicId = toPublicId(projectId);
		applyChange(change, assignments -> assignments.getProjectRolesForProject(publicId),
				"project roles of " + projectId);
	}

	/** Applies the change to the basic role assignments valid for all instances of the scope. */
	public void changeGlobalBasicRoleAssignments(EBasicPermissionScope scope, RoleChange change)
			throws StorageException {
		applyChange(change, assignments -> assignments.getGlobalBasicRoles(scope),
				"global basic roles of " + scope.readableName);
	}

	/** Applies the change to the basic role assignments of the instance. */
	public void changeBasicRoleAssignments(EBasicPermissionScope scope, String instanceId, RoleChange change)
			throws StorageException {
		applyChange(change, assignments -> assignments.getBasicRolesForInstance(scope, instanceId),
				"basic roles of " + scope.readableName + " " + instanceId);
	}

	/**
	 * Adds and removes the role names of the change in the role name set that the selector picks from the
	 * assignments of each affected subject.
	 */
	private void applyChange(RoleChange change, Function<SubjectRoleAssignments, Set<String>> roleNamesSelector,
			String description) throws StorageException {
		if (!change.hasChange()) {
			return;
		}
		runLocked(() -> {
			PairList<String, Serializable> updates = new PairList<>();
			List<String> removals = new ArrayList<>();
			Map<String, SubjectRoleAssignments> changed = new LinkedHashMap<>();
			for (RoleAssignment removed : change.getRemovedRoleAssignments()) {
				roleNamesSelector.apply(getOrCreate(changed, removed)).remove(removed.roleName);
			}
			for (RoleAssignment added : change.getAddedRoleAssignments()) {
				roleNamesSelector.apply(getOrCreate(changed, added)).add(added.roleName);
			}
			changed.forEach((key, assignments) -> {
				if (assignments.isEmpty()) {
					removals.add(key);
				} else {
					updates.add(key, assignments);
				}
			});
			delegate.setValues(updates);
			delegate.removeValues(removals);
		});
		AuditLogs.permissionUpdate("Changed " + description + ": " + change);
	}

	/** Returns the (possibly new) assignments of the assignment's subject, loading them only once. */
	private SubjectRoleAssignments getOrCreate(Map<String, SubjectRoleAssignments> loaded, RoleAssignment assignment)
			throws StorageException {
		String key = PermissionIndexKeyUtils.createRoleAssignmentKey(assignment.subjectType, assignment.subjectId);
		SubjectRoleAssignments assignments = loaded.get(key);
		if (assignments == null) {
			assignments = getAssignments(assignment.subjectType, assignment.subjectId);
			if (assignments == null) {
				assignments = new SubjectRoleAssignments(assignment.subjectId, assignment.subjectType);
			}
			loaded.put(key, assignments);
		}
		return assignments;
	}

	/**
	 * Creates or updates a global role. A non-empty old name that differs from the role's name renames the role,
	 * including all its assignments.
	 */
	public void setGlobalRole(String oldGlobalRoleName, GlobalRole globalRole) throws StorageException {
		setRole(oldGlobalRoleName, globalRole, PermissionIndexKeyUtils::createGlobalRoleKey,
				assignments -> List.of(assignments.getGlobalRoleNames()));
	}

	/**
	 * Creates or updates a project role. A non-empty old name that differs from the role's name renames the role,
	 * including all its assignments.
	 */
	public void setProjectRole(String oldProjectRoleName, ProjectRole projectRole) throws StorageException {
		setRole(oldProjectRoleName, projectRole, PermissionIndexKeyUtils::createProjectRoleKey, assignments -> {
			List<Set<String>> roleNameSets = new ArrayList<>(assignments.getProjectRoles().values());
			roleNameSets.add(assignments.getGlobalProjectRoles());
			return roleNameSets;
		});
	}

	/** Removes a global role and all its assignments. */
	public void removeGlobalRole(String globalRoleName) throws StorageException {
		removeRole(globalRoleName, PermissionIndexKeyUtils.createGlobalRoleKey(globalRoleName),
				assignments -> assignments.getGlobalRoleNames().remove(globalRoleName));
	}

	/** Removes a project role and all its assignments. */
	public void removeProjectRole(String projectRoleName) throws StorageException {
		removeRole(projectRoleName, PermissionIndexKeyUtils.createProjectRoleKey(projectRoleName),
				assignments -> removeProjectRoleName(assignments, projectRoleName));
	}

	/** Stores a role without any checks, used for the default roles. */
	void storeRole(IRole<?> role) throws StorageException {
		String key;
		if (role instanceof GlobalRole) {
			key = PermissionIndexKeyUtils.createGlobalRoleKey(role.getReadableName());
		} else {
			key = PermissionIndexKeyUtils.createProjectRoleKey(role.getReadableName());
		}
		delegate.setValue(key, (Serializable) role);
		invalidateCache("Role stored: " + role.getReadableName());
	}

	/** Returns whether a role is stored under the key. */
	boolean hasRole(String roleKey) throws StorageException {
		return delegate.getValue(roleKey) != null;
	}

	/** Shared implementation of setting a global or project role. */
	private <R extends IRole<?> & Serializable> void setRole(String oldName, R role,
			Function<String, String> keyFunction, Function<SubjectRoleAssignments, List<Set<String>>> roleNameSets)
			throws StorageException {
		String newName = role.getReadableName();
		if (StringUtils.isBlank(newName)) {
			throw new BadRequestException("The role name must not be empty.");
		}
		runLocked(() -> {
			boolean isRename = !StringUtils.isEmpty(oldName) && !oldName.equals(newName);
			if (!StringUtils.isEmpty(oldName)) {
				checkMutable(delegate.getValue(keyFunction.apply(oldName)), oldName);
			}
			IRole<?> existing = (IRole<?>) delegate.getValue(keyFunction.apply(newName));
			if (existing != null && (isRename || StringUtils.isEmpty(oldName))) {
				throw new BadRequestException("A role named '" + newName + "' already exists.");
			}
			delegate.setValue(keyFunction.apply(newName), role);
			if (isRename) {
				delegate.removeValue(keyFunction.apply(oldName));
				renameRoleInAssignments(oldName, newName, roleNameSets);
			}
		});
		AuditLogs.permissionUpdate("Set role '" + newName + "' (previously '" + oldName + "')");
		invalidateCache("Role set: " + newName);
	}

	/** Fails if the given role exists and is not mutable. */
	private static void checkMutable(Serializable role, String roleName) {
		if (role != null && !((IRole<?>) role).isMutable()) {
			throw new BadRequestException("The role '" + roleName + "' cannot be changed.");
		}
	}

	/** Replaces the old role name by the new one in the role name sets of all assignments that use it. */
	private void renameRoleInAssignments(String oldName, String newName,
			Function<SubjectRoleAssignments, List<Set<String>>> roleNameSets) throws StorageException {
		PairList<String, Serializable> updates = new PairList<>();
		getAllAssignmentEntries().forEach((key, value) -> {
			SubjectRoleAssignments assignments = (SubjectRoleAssignments) value;
			boolean renamed = false;
			for (Set<String> roleNames : roleNameSets.apply(assignments)) {
				renamed |= renameIn(roleNames, oldName, newName);
			}
			if (renamed) {
				updates.add(key, assignments);
			}
		});
		delegate.setValues(updates);
	}

	/** Replaces the old name by the new one in the set, if present, and returns whether it was. */
	private static boolean renameIn(Set<String> roleNames, String oldName, String newName) {
		if (roleNames.remove(oldName)) {
			roleNames.add(newName);
			return true;
		}
		return false;
	}

	/** Removes the project role name from all project role sets of the assignments. */
	private static void removeProjectRoleName(SubjectRoleAssignments assignments, String roleName) {
		assignments.getGlobalProjectRoles().remove(roleName);
		assignments.getProjectRoles().values().forEach(roleNames -> roleNames.remove(roleName));
	}

	/** Shared implementation of removing a role and its assignments. */
	private void removeRole(String roleName, String roleKey, Consumer<SubjectRoleAssignments> assignmentRemover)
			throws StorageException {
		runLocked(() -> {
			checkMutable(delegate.getValue(roleKey), roleName);
			delegate.removeValue(roleKey);
			updateAllAssignments(assignmentRemover);
		});
		AuditLogs.permissionUpdate("Removed role '" + roleName + "'");
	}

	/** Removes the project role assignments of the user. */
	public void deleteProjectRolesForUser(String username) throws StorageException {
		deleteProjectRoles(ESubjectType.USER, username);
	}

	/** Removes the project role assignments of the group. */
	public void deleteProjectRolesForGroup(String groupName) throws StorageException {
		deleteProjectRoles(ESubjectType.GROUP, groupName);
	}

	/** Removes the project role assignments (global and project-specific) of the subject. */
	private void deleteProjectRoles(ESubjectType subjectType, String subjectId) throws StorageException {
		runLocked(() -> {
			SubjectRoleAssignments assignments = getAssignments(subjectType, subjectId);
			if (assignments == null) {
				return;
			}
			assignments.getGlobalProjectRoles().clear();
			assignments.getProjectRoles().clear();
			store(PermissionIndexKeyUtils.createRoleAssignmentKey(subjectType, subjectId), assignments);
		});
		invalidateCache("Project roles deleted for " + subjectId);
	}

	/**
	 * Moves (or copies) the role assignments of a group to a group with a new name, including the basic roles
	 * other subjects hold on the group.
	 */
	public void moveOrCopyGroupPermissions(String oldGroupName, String newGroupName, boolean move)
			throws StorageException {
		runLocked(() -> {
			String oldKey = PermissionIndexKeyUtils.createRoleAssignmentKey(ESubjectType.GROUP, oldGroupName);
			SubjectRoleAssignments assignments = getAssignments(ESubjectType.GROUP, oldGroupName);
			if (assignments != null) {
				delegate.setValue(PermissionIndexKeyUtils.createRoleAssignmentKey(ESubjectType.GROUP, newGroupName),
						new SubjectRoleAssignments(newGroupName, assignments));
				if (move) {
					delegate.removeValue(oldKey);
				}
			}
			updateAllAssignments(subjectAssignments -> {
				Set<String> roles = move
						? subjectAssignments.removeBasicRolesForInstance(EBasicPermissionScope.GROUPS, oldGroupName)
						: subjectAssignments.getBasicRoles(EBasicPermissionScope.GROUPS).get(oldGroupName);
				if (roles != null) {
					subjectAssignments.getBasicRolesForInstance(EBasicPermissionScope.GROUPS, newGroupName)
							.addAll(roles);
				}
			});
		});
		AuditLogs.permissionUpdate((move ? "Moved" : "Copied") + " permissions of group '" + oldGroupName
				+ "' to '" + newGroupName + "'");
	}

	/**
	 * Returns the group role assignments whose subject id differs from the group name in their key, as pairs of the
	 * group name from the key and the assignments.
	 */
	public List<Pair<String, SubjectRoleAssignments>> getInconsistentGroupsAndRoleAssignments()
			throws StorageException {
		String prefix = PermissionIndexKeyUtils.createGroupRoleAssignmentKey();
		List<Pair<String, SubjectRoleAssignments>> result = new ArrayList<>();
		delegate.getEntriesStartingWith(prefix).forEach((key, value) -> {
			String groupName = key.substring(prefix.length());
			SubjectRoleAssignments assignments = (SubjectRoleAssignments) value;
			if (!groupName.equals(assignments.getSubjectId())) {
				result.add(new Pair<>(groupName, assignments));
			}
		});
		return result;
	}

	/** Sets the subject id of inconsistent group role assignments to the group name of their key. */
	public String fixInconsistentGroupRoleAssignments() throws StorageException {
		StringBuilder result = new StringBuilder();
		runLocked(() -> {
			List<Pair<String, SubjectRoleAssignments>> inconsistent = getInconsistentGroupsAndRoleAssignments();
			result.append("Fixed ").append(inconsistent.size()).append(" group role assignments.\n");
			for (Pair<String, SubjectRoleAssignments> entry : inconsistent) {
				String groupName = entry.getFirst();
				store(PermissionIndexKeyUtils.createRoleAssignmentKey(ESubjectType.GROUP, groupName),
						new SubjectRoleAssignments(groupName, entry.getSecond()));
				result.append(entry.getSecond().getSubjectId()).append(" -> ").append(groupName).append("\n");
			}
		});
		invalidateCache("Inconsistent group role assignments fixed");
		return result.toString();
	}

	/** Applies the updater to all stored assignments and stores them again. */
	private void updateAllAssignments(Consumer<SubjectRoleAssignments> updater) throws StorageException {
		PairList<String, Serializable> entries = getAllAssignmentEntries();
		for (int i = 0; i < entries.size(); i++) {
			SubjectRoleAssignments assignments = (SubjectRoleAssignments) entries.getSecond(i);
			updater.accept(assignments);
			store(entries.getFirst(i), assignments);
		}
	}

	/** Stores the assignments, or removes them if they are empty. */
	private void store(String key, SubjectRoleAssignments assignments) throws StorageException {
		if (assignments.isEmpty()) {
			delegate.removeValue(key);
		} else {
			delegate.setValue(key, assignments);
		}
	}

	/** Returns the stored assignments of the subject or null. */
	private SubjectRoleAssignments getAssignments(ESubjectType subjectType, String subjectId)
			throws StorageException {
		return (SubjectRoleAssignments) delegate
				.getValue(PermissionIndexKeyUtils.createRoleAssignmentKey(subjectType, subjectId));
	}

	/** Returns all stored assignment entries. */
	private PairList<String, Serializable> getAllAssignmentEntries() throws StorageException {
		return delegate.getEntriesStartingWith(PermissionIndexKeyUtils.createAllRoleAssignmentKeyPrefix());
	}

	/** Returns all stored assignments. */
	private List<SubjectRoleAssignments> getAllAssignments() throws StorageException {
		List<SubjectRoleAssignments> result = new ArrayList<>();
		getAllAssignmentEntries().forEach((key, value) -> result.add((SubjectRoleAssignments) value));
		return result;
	}

	/** Converts the project id to the public id the assignments are stored under. */
	private static PublicProjectId toPublicId(IProjectId projectId) {
		if (projectId instanceof PublicProjectId) {
			return (PublicProjectId) projectId;
		}
		return new PublicProjectId(projectId.toString());
	}

	/** Runs the action under the update lock of the index and invalidates the permission cache. */
	private void runLocked(RunnableWithStorageException action) throws StorageException {
		Lock lock = store.obtainLock("update");
		lock.lock();
		try {
			action.run();
		} finally {
			lock.unlock();
			invalidateCache("Permissions changed");
		}
	}

	/** Invalidates the permission cache. */
	private void invalidateCache(String reason) {
		permissionCacheAccess.invalidate(reason);
	}

	/** An action that may throw a {@link StorageException}. */
	@FunctionalInterface
	private interface RunnableWithStorageException {

		/** Runs the action. */
		void run() throws StorageException;
	}
}
