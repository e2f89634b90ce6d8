package org.solmerio.engine.service.api.authorization;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.solmerio.engine.service.permissions.roles.EBasicPermission;

/**
 * Annotation indicating that the resource requires basic permissions on the
 * user named by a path parameter (all permissions must match). Users may
 * always view and edit themselves.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface RequiresUserPermission {

	/** The permissions to check. */
	EBasicPermission[] value();

	/** The name of the path parameter holding the user name. */
	String entityPathParameter() default "user";
}
