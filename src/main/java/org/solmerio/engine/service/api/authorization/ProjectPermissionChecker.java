package org.solmerio.engine.service.api.authorization;

import jakarta.ws.rs.ForbiddenException;
import jakarta.ws.rs.NotFoundException;

import java.util.List;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.ProjectIdBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

public class ProjectPermissionChecker extends AnnotatedPermissionCheckerBase<RequiresProjectPermission> {

	/** The path parameter used to retrieve the project id from the request */
	public static final String PROJECT_PATH_PARAMETER = "project";

	public ProjectPermissionChecker() {
		super(RequiresProjectPermission.class);
	}

	@Override
	protected void checkPermission(RequiresProjectPermission projectPermission) throws StorageException {
		// The project is always read from the "project" path parameter, and query parameters are
		// never consulted.
		List<String> projects = getPathOrQueryParameters(PROJECT_PATH_PARAMETER, "");

		EProjectPermission[] permissions = projectPermission.value();
		// Empty values are dropped before conversion, so an empty value leads to no permission
		// check at all.
		for (IProjectId project : CollectionUtils.filterAndMap(projects, s -> !StringUtils.isEmpty(s),
				ProjectIdBase::convert)) {
			for (EProjectPermission permission : permissions) {
				checkPermissionForProject(project, permission);
			}
		}
	}

	/**
	 * Checks whether the user has the given permission on the project and throws
	 * ForbiddenException if the permission is denied, or NotFoundException if the
	 * project cannot be resolved.
	 */
	private void checkPermissionForProject(IProjectId project, EProjectPermission permission) throws StorageException {
		// A denial for a project that cannot be resolved becomes a 404. A denial for an existing
		// project stays a 403.
		try {
			serviceInfo.getPermissions().checkProjectPermission(project, permission);
		} catch (ForbiddenException e) {
			// If the name resolution fails we throw a NotFoundException instead of the
			// ForbiddenException
			if (serviceInfo.getGlobalStorageSystem().openGlobalIndex(ProjectIndex.class)
					.tryResolveProject(project).isEmpty()) {
				throw new NotFoundException(
						"Project " + project + " doesn't exist or you don\u2019t have the necessary permissions!", e);
			}
			// Rethrows the original ForbiddenException unchanged when the project exists.
			throw e;
		}
	}
}
