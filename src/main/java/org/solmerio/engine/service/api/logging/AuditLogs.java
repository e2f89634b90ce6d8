package org.solmerio.engine.service.api.logging;

import java.util.EnumSet;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.collections.UnmodifiableSet;

/**
 * Logger for audit logs. These are events that are particularly interesting for the security of the service.
 */
public class AuditLogs {

	/**
	 * The no-argument getLogger names this logger after this class, so logging configuration can
	 * route audit events by that name.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Set of {@link EBasicPermission}s for which permission check failures should be logged.
	 */
	private static final Set<EBasicPermission> LOGGED_FAILED_BASIC_PERMISSIONS = new UnmodifiableSet<>(
			EnumSet.of(EBasicPermission.EDIT_ROLES));

	/**
	 * Set of {@link EGlobalPermission} that should be written to the audit log when they are
	 * denied.
	 */
	private static final Set<EGlobalPermission> LOGGED_FAILED_GLOBAL_PERMISSIONS = new UnmodifiableSet<>(
			EnumSet.of(EGlobalPermission.EDIT_ROLES, EGlobalPermission.EDIT_GLOBAL_ROLES, EGlobalPermission.CREATE_USERS,
					EGlobalPermission.CREATE_GROUPS));

	/** Analog to {@link #LOGGED_FAILED_BASIC_PERMISSIONS}. */
	private static final Set<EProjectPermission> LOGGED_FAILED_PROJECT_PERMISSIONS = new UnmodifiableSet<>(
			EnumSet.of(EProjectPermission.EDIT_ROLES));

	/**
	 * Creates a log to indicate that the given user has been authenticated.
	 */
	public static void userAuthentication(String username) {
		// The username goes into the message verbatim. Any escaping or pseudonymization has to
		// happen before the call.
		LOGGER.info("User " + username + " has been successfully authenticated.");
	}

	/**
	 * Creates a log to indicate the logout of the given user.
	 */
	public static void userLogout(String username) {
		LOGGER.info("User " + username + " successfully logged out");
	}

	/**
	 * Creates a log to indicate that a global log was deleted.
	 */
	public static void globalLogDeletion(String logName) {
		LOGGER.info("Deleted " + logName);
	}

	/**
	 * Creates a log to indicate that a project-specific log was deleted.
	 */
	public static void projectLogDeletion(String logName, PublicProjectId projectId) {
		LOGGER.info("Deleted " + logName + " of project " + projectId);
	}

	/**
	 * Creates a log to indicate that permissions were modified.
	 */
	public static void permissionUpdate(String updateMessage) {
		// The caller builds the whole message. It is logged unchanged at INFO level.
		LOGGER.info(updateMessage);
	}

	/**
	 * Creates a log entry indicating that the check for the given {@link EBasicPermission} was denied.
	 */
	public static void failedBasicPermissionCheck(EBasicPermission permission, String message) {
		// Denials of permissions outside the set are dropped without any log entry. Add a
		// permission to the set to have its denials audited.
		if (LOGGED_FAILED_BASIC_PERMISSIONS.contains(permission)) {
			LOGGER.info(message);
		}
	}

	/**
	 * Creates a log entry indicating that the check for the given {@link EGlobalPermission} was denied.
	 */
	public static void failedGlobalPermissionCheck(EGlobalPermission permission, String message) {
		// Only denials of role, global-role, user-creation and group-creation management are
		// audited. Other global permission denials are ignored here.
		if (LOGGED_FAILED_GLOBAL_PERMISSIONS.contains(permission)) {
			LOGGER.info(message);
		}
	}

	/**
	 * Creates a log entry indicating that the check for the given {@link EProjectPermission} was denied.
	 */
	public static void failedProjectPermissionCheck(EProjectPermission permission, String message) {
		// Only denials of EDIT_ROLES are audited; all other project permissions produce no entry.
		if (LOGGED_FAILED_PROJECT_PERMISSIONS.contains(permission)) {
			LOGGER.info(message);
		}
	}

}
