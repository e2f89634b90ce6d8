package org.solmerio.engine.index.configuration.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.solmerio.lib.commons.function.ConsumerWithException;

/**
 * Marks a field of a {@link ConfigurationBase} as configuration option. Such fields are exposed
 * by {@link ConfigurationBase#autoExpose()}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ConfigExposed {

	/** The name of the option, as shown to the user. */
	String name();

	/** The description of the option. */
	String description();

	/** The visibility of the option. */
	EConfigVisibility visibility() default EConfigVisibility.DEFAULT;

	/** Whether a change of the option's value requires a re-analysis of the project. */
	boolean changeRequiresReAnalysis() default false;

	/** Whether the (string) value may span multiple lines. */
	boolean multilineText() default false;

	/**
	 * Validator for the string value of the option. It throws a
	 * {@link org.solmerio.engine.index.configuration.ProjectConfigurationException} for invalid
	 * values. The default (the interface itself) validates nothing.
	 */
	@SuppressWarnings("rawtypes")
	Class<? extends ConsumerWithException> validator() default ConsumerWithException.class;
}
