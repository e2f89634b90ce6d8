package org.solmerio.engine.service.user;

import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.permissions.PermissionIndex;
import org.solmerio.engine.service.permissions.PermissionUtils;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.permissions.roles.GlobalRole;
import org.solmerio.engine.service.permissions.roles.ProjectRole;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserGroup;

/** Utility methods for provisioned users. */
public class ProvisionedUserUtils {

    /** The name of the provisioned user group. */
    public static final String PROVISIONED_USERS_GROUP_NAME = "Provisioned Users";

    /** The role for creating projects. */
    public static final GlobalRole PROVISIONED_PROJECT_CREATOR = new GlobalRole("Provisioned Project Creator",
            "The project creator role allows creating new projects.", EGlobalPermission.CREATE_PROJECTS);

    /** The role for project owners. */
    public static final ProjectRole PROVISIONED_PROJECT_OWNER = new ProjectRole("Provisioned Project Owner",
            "Provisioned Project Owner has limited access to view, reconfigure and delete projects.",
            EProjectPermission.VIEW, EProjectPermission.EDIT, EProjectPermission.DELETE,
            EProjectPermission.EXCLUDE_RED_FINDINGS, EProjectPermission.EXCLUDE_YELLOW_FINDINGS,
            EProjectPermission.EDIT_BASELINES, EProjectPermission.EDIT_ARCHITECTURES, EProjectPermission.EDIT_ROLES,
            EProjectPermission.EDIT_PROJECT_OPTION);

    /**
     * Create the provisioned users group and the provisioned user roles.
     * <p>
     * Provisioned users are allowed to create projects.
     */
    public static void createProvisionedUsersGroupWithRoles(GlobalStorageSystem schemaAwareGlobalPartition)
            throws StorageException {
        PermissionIndex permissionIndex = schemaAwareGlobalPartition.openGlobalIndex(PermissionIndex.class);

        // The roles are created first so that the group assignment below refers to a role that
        // already exists in the permission index.
        PermissionUtils.createProvisionedUserRoles(permissionIndex);

        // An existing group is reused rather than replaced, so running this setup again does not
        // duplicate the group or drop its members.
        UserGroup provisionedUsersGroup = UserGroupUtils.getOrCreateUserGroup(schemaAwareGlobalPartition,
                PROVISIONED_USERS_GROUP_NAME);

        // Only the global creator role is given to the group here. The project owner role is not
        // assigned by this method.
        PermissionUtils.assignGlobalRole(permissionIndex, provisionedUsersGroup, PROVISIONED_PROJECT_CREATOR);
    }

    /**
     * Check whether the provided user is part of the provisioned users group.
     * <p>
     * Provisioned users have the right to create projects.
     */
    public static boolean isProvisionedUser(User user) {
        // Membership is decided only from the group ids held by the user object, compared with the
        // group name constant. The group index is not consulted.
        return user.getGroupIds().contains(PROVISIONED_USERS_GROUP_NAME);
    }

}
