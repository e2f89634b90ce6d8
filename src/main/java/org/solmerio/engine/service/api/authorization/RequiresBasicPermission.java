package org.solmerio.engine.service.api.authorization;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;

/**
 * Annotation indicating that the resource requires basic permissions on a
 * specific scope and entity (user, group, project). The entity can be filled
 * with either a path parameter name or with a query parameter name.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface RequiresBasicPermission {

	/** The scope of the permission check to perform */
	EBasicPermissionScope scope();

	/** The set of permissions to check (all permissions must match!) */
	EBasicPermission[] permissions();

	/** The name of the path parameter to read */
	String entityPathParameter() default "";

	/** The name of the query parameter to read */
	String entityQueryParameter() default "";
}
