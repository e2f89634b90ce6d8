/*
 * Enforces a RequiresComplexPermission annotation by evaluating its enum constant's predicate
 * against the caller's permissions, rejecting the request with a ForbiddenException whose message
 * carries that constant's description.
 */
package org.solmerio.engine.service.api.authorization;

import jakarta.ws.rs.ForbiddenException;

public class ComplexPermissionChecker extends AnnotatedPermissionCheckerBase<RequiresComplexPermission> {

	public ComplexPermissionChecker() {
		super(RequiresComplexPermission.class);
	}

	@Override
	protected void checkPermission(RequiresComplexPermission complexPermission) {
		if (!complexPermission.value().hasPermission(serviceInfo.getPermissions())) {
			throw new ForbiddenException("Permission denied! Required: " + complexPermission.value().getDescription());
		}
	}
}
