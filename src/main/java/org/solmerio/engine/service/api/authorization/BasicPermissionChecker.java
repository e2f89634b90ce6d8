/*
 * Enforces a RequiresBasicPermission annotation: reads entity names from whichever path or query
 * parameter the annotation names, then checks each listed permission on each entity within the
 * annotation's scope.
 */
package org.solmerio.engine.service.api.authorization;

import java.util.List;

import org.solmerio.engine.service.permissions.roles.EBasicPermission;

public class BasicPermissionChecker extends AnnotatedPermissionCheckerBase<RequiresBasicPermission> {

	public BasicPermissionChecker() {
		super(RequiresBasicPermission.class);
	}

	@Override
	protected void checkPermission(RequiresBasicPermission basicPermission) {
		List<String> entityNames = getPathOrQueryParameters(basicPermission
				.entityPathParameter(), basicPermission.entityQueryParameter());

		EBasicPermission[] permissions = basicPermission.permissions();
		// Two entity values and two permissions yield four checks.
		for (String entityName : entityNames) {
			for (EBasicPermission permission : permissions) {
				serviceInfo.getPermissions().checkBasicPermission(
						basicPermission.scope(), entityName, permission);
			}
		}
	}
}
