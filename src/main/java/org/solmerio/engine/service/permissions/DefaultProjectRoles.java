package org.solmerio.engine.service.permissions;

import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.permissions.roles.ProjectRole;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * This class defines the project roles that come by default with Melnevo.
 */
public class DefaultProjectRoles {

	/* default project admin role cannot be edited */
	/** Id of the default project admin role */
	public static final String PROJECT_ADMIN_ROLE_NAME = "Project Administrator";
	/** Default Project Admin role */
	public static final ProjectRole PROJECT_ADMIN = new ProjectRole(PROJECT_ADMIN_ROLE_NAME,
			"Project administrators have all available project "
					+ "permissions for a project. This role is not " + "editable.", false,
			CollectionUtils.asHashSet(EProjectPermission.values()));

	/**
	 * Besides viewing, grants flagging of red and yellow findings and test selection ranking.
	 */
	public static final ProjectRole DEVELOPER = new ProjectRole("Developer", "Developers can just view the project.",
			EProjectPermission.VIEW, EProjectPermission.EXCLUDE_RED_FINDINGS,
			EProjectPermission.EXCLUDE_YELLOW_FINDINGS, EProjectPermission.TEST_SELECTION_RANKING);

	/**
	 * Same grants as Developer, plus editing baselines and tasks.
	 */
	public static final ProjectRole PROJECT_LEAD = new ProjectRole("Project Lead",
			"Project leads may view a project and additionally " + "manage baselines and tasks.",
			EProjectPermission.VIEW, EProjectPermission.EDIT_BASELINES, EProjectPermission.EDIT_TASKS,
			EProjectPermission.EXCLUDE_RED_FINDINGS, EProjectPermission.EXCLUDE_YELLOW_FINDINGS,
			EProjectPermission.TEST_SELECTION_RANKING);

	/**
	 * Same grants as Developer, plus editing architectures.
	 */
	public static final ProjectRole ARCHITECT = new ProjectRole("Architect",
			"Architects may view a project and create and edit " + "architectures for it.", EProjectPermission.VIEW,
			EProjectPermission.EDIT_ARCHITECTURES, EProjectPermission.EXCLUDE_RED_FINDINGS,
			EProjectPermission.EXCLUDE_YELLOW_FINDINGS, EProjectPermission.TEST_SELECTION_RANKING);

	/**
	 * Has no VIEW permission; it only allows external uploads and triggering commit hooks.
	 */
	public static final ProjectRole BUILD = new ProjectRole("Build",
			"Build permissions allow uploading external data and trigger " + "information on commit hooks for a project.",
			EProjectPermission.EXTERNAL_UPLOADS, EProjectPermission.TRIGGER_COMMIT_HOOK);

	/**
	 * The narrowest role that can view: VIEW and test selection ranking only. It is part of both
	 * the changeable and the Melnevo IO role lists.
	 */
	public static final ProjectRole OBSERVER = new ProjectRole("Observer",
			"Observers may view public Melnevo IO projects.",
			EProjectPermission.VIEW, EProjectPermission.TEST_SELECTION_RANKING);

	/* Technical Quality Engineer permissions */
	public static final ProjectRole TECHNICAL_QUALITY_ENGINEER = new ProjectRole("Technical Quality Engineer",
			"A Technical Quality Engineer (TQE) can flag findings "
					+ "and edit retrospectives, baselines, architectures and tasks.",
			EProjectPermission.VIEW, EProjectPermission.EXCLUDE_YELLOW_FINDINGS,
			EProjectPermission.EXCLUDE_RED_FINDINGS, EProjectPermission.EDIT_RETROSPECTIVES,
			EProjectPermission.EDIT_BASELINES, EProjectPermission.EDIT_ARCHITECTURES, EProjectPermission.EDIT_TASKS,
			EProjectPermission.UPDATE_TASK_RESOLUTION, EProjectPermission.UPDATE_TASK_STATUS,
			EProjectPermission.EDIT_ISSUE_QUERIES);

	/** The roles that can be changed by the user */
	public static final ProjectRole[] CHANGEABLE_PROJECT_ROLES = { OBSERVER, DEVELOPER, PROJECT_LEAD, ARCHITECT, BUILD,
			TECHNICAL_QUALITY_ENGINEER };

	/** The default project roles for Melnevo IO projects */
	public static final ProjectRole[] MELNEVO_IO_PROJECT_ROLES = { PROJECT_ADMIN, PROJECT_LEAD, DEVELOPER, OBSERVER };

}
