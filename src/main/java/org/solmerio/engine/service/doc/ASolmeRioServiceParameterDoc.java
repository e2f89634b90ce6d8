package org.solmerio.engine.service.doc;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.solmerio.engine.service.shared.EHttpMethod;

/** Documentation of a parameter of a legacy service. */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ASolmeRioServiceParameterDoc {

	/** The HTTP methods that take the parameter (all if empty). */
	EHttpMethod[] methods() default {};

	/** The name of the parameter. */
	String name();

	/** Description of the parameter. */
	String description();

	/** Whether the parameter is required. */
	boolean required() default true;
}
