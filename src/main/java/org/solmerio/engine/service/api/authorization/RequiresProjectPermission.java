package org.solmerio.engine.service.api.authorization;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.solmerio.engine.service.permissions.roles.EProjectPermission;

/**
 * Annotation indicating that the resource requires permissions on the project
 * given by the path parameter {@value ProjectPermissionChecker#PROJECT_PATH_PARAMETER}
 * (all permissions must match).
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface RequiresProjectPermission {

	/** The project permissions to check. */
	EProjectPermission[] value();
}
