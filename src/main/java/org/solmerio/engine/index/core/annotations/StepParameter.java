package org.solmerio.engine.index.core.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field of an analysis step that is set from the trigger parameter of the given name
 * (prefixed by the prefixes of enclosing {@link StepParameterObject}s).
 */
@Documented
@Target({ ElementType.FIELD })
@Retention(RetentionPolicy.RUNTIME)
public @interface StepParameter {

	/** The name of the parameter. */
	String value() default "";

	/** Whether the parameter may be missing, leaving the field's default. */
	boolean optional() default false;
}
