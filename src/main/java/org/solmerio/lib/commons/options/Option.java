package org.solmerio.lib.commons.options;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method of a {@link CommandLineBase} as a command line option. A method without parameters is a flag;
 * a method with one parameter takes the following argument, converted to the parameter's type.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Option {

	/** The short name, used as "-x". The default means none. */
	char shortName() default 0;

	/** The long name, used as "--name". The default means none. */
	String longName() default "";

	/** The description shown in the usage. */
	String description() default "";
}
