package org.solmerio.engine.service.api.authentication;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation indicating that the resource may be called without a logged-in user.
 * Neither authentication nor authorization filters are applied to it.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface RequiresNoLogin {

	/** Why no login is needed. */
	String description() default "";
}
