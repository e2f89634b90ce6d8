package org.solmerio.engine.service.api.authorization;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.solmerio.engine.service.permissions.roles.EGlobalPermission;

/**
 * Annotation indicating that the resource requires global permissions (all
 * permissions must match).
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface RequiresGlobalPermission {

	/** The global permissions to check. */
	EGlobalPermission[] value();
}
