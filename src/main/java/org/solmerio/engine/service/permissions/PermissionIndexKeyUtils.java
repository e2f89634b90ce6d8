package org.solmerio.engine.service.permissions;

import org.solmerio.engine.index.shared.ESubjectType;
import org.solmerio.engine.index.shared.ISubject;

/**
 * Utility functions for the keys of {@link PermissionIndex}.
 */
public class PermissionIndexKeyUtils {
	/**
	 * The different types of entries that can be found in {@link PermissionIndex}.
	 */
	private static enum EEntryType {
		/**
		 * Custom role definitions specific for projects
		 */
		PROJECT_ROLE,
		/**
		 * Custom role definitions that are global and that should be applicable
		 * to all projects.
		 */
		GLOBAL_ROLE, ROLE_ASSIGNMENTS
	}

	/**
	 * Separates the key parts, e.g. "ROLE_ASSIGNMENTS#<subject type>#<subject id>".
	 */
	private static final String KEY_DELIMITER = "#";

	/** Returns the key for the role assignments of the given subject. */
	public static String createRoleAssignmentKey(ISubject subject) {
		return createRoleAssignmentKey(subject.getSubjectType(), subject.getSubjectId());
	}

	/**
	 * Returns the key for the role assignments of the given subject type and id.
	 */
	public static String createRoleAssignmentKey(ESubjectType subjectType, String subjectId) {
		// Enum constants concatenate by their toString. EEntryType has no override, so its
		// constant name is used.
		return EEntryType.ROLE_ASSIGNMENTS + KEY_DELIMITER + subjectType + KEY_DELIMITER + subjectId;
	}

	/** Returns the key prefix for all role assignments. */
	public static String createAllRoleAssignmentKeyPrefix() {
		// this should return all entries that start with this string.
		return EEntryType.ROLE_ASSIGNMENTS.toString();
	}

	/** Returns the key prefix to get all roles for projects. */
	public static String createAllProjectRoleKeyPrefix() {
		// The prefix has no delimiter, and no entry type name starts with another, so a prefix
		// scan matches only keys of this type.
		return EEntryType.PROJECT_ROLE.toString();
	}

	/** Returns the key for a given project role. */
	public static String createProjectRoleKey(String roleId) {
		return EEntryType.PROJECT_ROLE + KEY_DELIMITER + roleId;
	}

	/** Returns the Key prefix to get all roles assignable for instance level */
	public static String createAllGlobalRoleKeyPrefix() {
		return EEntryType.GLOBAL_ROLE.toString();
	}

	/** Returns the key for a given global role. */
	public static String createGlobalRoleKey(String roleId) {
		return EEntryType.GLOBAL_ROLE + KEY_DELIMITER + roleId;
	}

	/** Returns the key for role assignments of groups. */
	public static String createGroupRoleAssignmentKey() {
		// The trailing delimiter keeps the prefix from matching subject types whose name merely
		// begins with GROUP.
		return EEntryType.ROLE_ASSIGNMENTS + KEY_DELIMITER + ESubjectType.GROUP +
				KEY_DELIMITER;
	}
}
