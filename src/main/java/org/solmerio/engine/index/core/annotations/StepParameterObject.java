package org.solmerio.engine.index.core.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field of an analysis step whose object holds further {@link StepParameter}s and index
 * accesses. The parameter names within are prefixed with {@link #namePrefix()}.
 */
@Documented
@Target({ ElementType.FIELD })
@Retention(RetentionPolicy.RUNTIME)
public @interface StepParameterObject {

	/** Prefix of the names of the parameters within the object. */
	String namePrefix() default "";
}
