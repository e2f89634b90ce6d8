package org.solmerio.engine.service.permissions;

import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.permissions.roles.GlobalRole;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * This class defines the global roles that come by default with Melnevo.
 */
public class DefaultGlobalRoles {

	/** Id of the default instance admin role */
	public static final String INSTANCE_ADMIN_ROLE_NAME = "Instance Admin";
	/** Default Instance Admin role */
	public static final GlobalRole INSTANCE_ADMIN = new GlobalRole(INSTANCE_ADMIN_ROLE_NAME,
			"The instance admin has all global permissions.", false,
			CollectionUtils.asHashSet(EGlobalPermission.values()));

	/* default project creator role */
	public static final GlobalRole PROJECT_CREATOR = new GlobalRole("Project Creator",
			"The project creator role allows creating " + "new projects, analysis profiles, metric threshold " +
					"configurations and quality reports.", EGlobalPermission.CREATE_PROJECTS,
			EGlobalPermission.CREATE_ANALYSIS_PROFILES, EGlobalPermission.CREATE_METRIC_THRESHOLD_CONFIGURATIONS,
			EGlobalPermission.CREATE_SUPPORT_REQUEST, EGlobalPermission.CREATE_QUALITY_REPORTS,
			EGlobalPermission.CREATE_DASHBOARDS, EGlobalPermission.CREATE_DASHBOARD_TEMPLATES);

	/* default user manager role */
	public static final GlobalRole USER_MANAGER = new GlobalRole("User Manager",
			"The user manager allows creating users and groups.", EGlobalPermission.CREATE_USERS,
			EGlobalPermission.CREATE_GROUPS, EGlobalPermission.CREATE_SUPPORT_REQUEST);

	/* default dashboard creator role */
	public static final GlobalRole DASHBOARD_CREATOR = new GlobalRole("Dashboard Creator",
			"The dashboard creator allows creating dashboards and dashboard templates.",
			EGlobalPermission.CREATE_DASHBOARDS, EGlobalPermission.CREATE_DASHBOARD_TEMPLATES);

	/** The roles that can be changed by the user */
	public static final GlobalRole[] CHANGEABLE_GLOBAL_ROLES = { PROJECT_CREATOR, USER_MANAGER, DASHBOARD_CREATOR };

}
