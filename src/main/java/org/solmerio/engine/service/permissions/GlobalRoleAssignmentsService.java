package org.solmerio.engine.service.permissions;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;
import org.solmerio.engine.index.shared.ESubjectType;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.permissions.data.GlobalRolesWithAssignments;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.enums.EnumUtils;

/** Service to manage global user and user group role assignments. */
@Path("api/roles/global-role-assignments")
public class GlobalRoleAssignmentsService extends ApiBase {

	/**
	 * Returns the GlobalRolesWithAssignments, containing the global roles to
	 * select and the assigned global roles.
	 * 
	 * @param subjectId
	 *            The id of the requested subject.
	 * @param type
	 *            The ESubjectType of the requested subject.
	 * @return GlobalRolesWithAssignments with all available global roles and
	 *         the global roles assigned to the subject
	 */
	@GET
	@Path("{subject}")
	@RequiresGlobalPermission(EGlobalPermission.EDIT_GLOBAL_ROLES)
	@Operation(summary = "Get global roles with assignments", description = "Returns global and globally assigned roles with possible roles to assign.", tags = "Permission" )
	public GlobalRolesWithAssignments getGlobalRolesWithAssignments(
			@Parameter(description = "The id of the subject.")
			@PathParam("subject") String subjectId,
			@Parameter(description = "The ESubjectType of the subject.")
			@QueryParam("subject-type") String type)
			throws StorageException, BadRequestException {
		// An unknown or missing type gives null here instead of an exception. checkRequest turns
		// that into a 400 listing the accepted values.
		ESubjectType subjectType = EnumUtils.valueOfIgnoreCase(ESubjectType.class, type);
		PermissionIndex permissionIndex = openGlobalIndex(PermissionIndex.class);
		checkRequest(type, subjectType, subjectId);
		return new GlobalRolesWithAssignments(
				permissionIndex.getRoleSchema().getGlobalRoles(),
				permissionIndex.getGlobalRoles(subjectType, subjectId));
	}

	/**
	 * Applies the global role changes sent via POST request to the sever.
	 * 
	 * @param roleChange
	 *            changes provided in an instance of RoleChange
	 */
	@POST
	@RequiresGlobalPermission(EGlobalPermission.EDIT_GLOBAL_ROLES)
	@Operation(summary = "Apply role change for global role assignments", description = "Updates the role assignments with the given changes provided as an object of Java type GlobalRoleChanges.", tags = "Permission" )
	public void postGlobalRoleWithAssignments(
			@RequestBody(description = "", required = true) RoleChange roleChange)
			throws StorageException {
		// The change is checked before it is handed to the permission modifier.
		PermissionUtils.checkRoleChange(roleChange);
		getPermissions().createPermissionModifier().changeGlobalRoleAssignments(roleChange);
	}

	private void checkRequest(String subjectTypeName, ESubjectType subjectType,
			String subjectId) throws StorageException {
		// A null or empty subject ID is rejected before the type is looked at.
		if (StringUtils.isEmpty(subjectId)) {
			throw new BadRequestException(
					"Query target must be the user or group name.");
		}
		if (subjectType == null) {
			throw new BadRequestException(
					"Unknown subject type " + subjectTypeName
							+ ". Must be one of "
							+ Arrays.toString(ESubjectType.values()));
		}
		// Besides the global permission, the caller must be able to view the subject itself. The
		// basic permission scope follows from the subject type.
		getPermissions().checkBasicPermission(
				PermissionUtils.getBasicPermissionScopeForSubjectType(subjectType),
				subjectId, EBasicPermission.VIEW);
		// The indices are passed as suppliers, so each is opened only when the validation asks for
		// it.
		PermissionUtils.validateSubjectTypeAndId(subjectType, subjectId,
				() -> openGlobalIndex(UserIndex.class),
				() -> openGlobalIndex(UserGroupIndex.class));
	}

}
