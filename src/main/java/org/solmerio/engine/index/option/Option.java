package org.solmerio.engine.index.option;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.atteo.classindex.IndexAnnotated;
import org.solmerio.engine.core.configuration.EFeatureToggle;

/** Annotations for defining server option metadata. */
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Target({ ElementType.TYPE })
@IndexAnnotated
public @interface Option{

	/** The user-visible name of the option. */
	String name();

	/**
	 * A unique id that identifies the option in reports and is used for indexing.
	 */
	String id();

	/**
	 * If <code>true</code>, this option may be added multiple times with different value.
	 * <p>
	 * If <code>false</code>, the option may be added only once.
	 */
	boolean multiOption() default false;

	/**
	 * If <code>true</code>, the option is not visible to users. Especially, adding it is
	 * not possible through the UI.
	 * <p>
	 * If <code>false</code>, the option is exposed normally.
	 */
	boolean hidden() default false;

	/**
	 * Enable the option only if the corresponding feature is enabled. If no feature is
	 * defined with {@link EFeatureToggle#NONE}, the option is always available.
	 */
	EFeatureToggle visibilityFeatureToggle() default EFeatureToggle.NONE;

	/** The type of the option: server, project or user */
	EOptionType type();

	/** The category to which the option belongs. */
	EOptionCategory category();

	/** A value that indicates the order in which the option should be displayed in the UI. */
	int orderingHint() default 1000;
}
