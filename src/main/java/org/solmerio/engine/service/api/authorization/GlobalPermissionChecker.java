/*
 * Enforces a RequiresGlobalPermission annotation by passing each listed global permission, in
 * array order, to the caller's permission check; no request parameters are read.
 */
package org.solmerio.engine.service.api.authorization;

import org.solmerio.engine.service.permissions.roles.EGlobalPermission;

public class GlobalPermissionChecker extends AnnotatedPermissionCheckerBase<RequiresGlobalPermission> {

	public GlobalPermissionChecker() {
		super(RequiresGlobalPermission.class);
	}

	@Override
	protected void checkPermission(RequiresGlobalPermission globalPermission) {
		EGlobalPermission[] permissions = globalPermission.value();
		// An empty value array performs no checks.
		for (EGlobalPermission permission : permissions) {
			serviceInfo.getPermissions().checkGlobalPermission(permission);
		}
	}
}
