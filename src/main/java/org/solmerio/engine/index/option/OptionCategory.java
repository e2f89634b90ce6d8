package org.solmerio.engine.index.option;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Category and ordering of an option class that is registered by code rather than through the
 * {@link Option} annotation.
 */
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Target({ ElementType.TYPE })
public @interface OptionCategory {

	/** The category the option is listed in. */
	EOptionCategory category();

	/** Ordering hint within the category, see {@link Option#orderingHint()}. */
	int orderingHint() default 1000;
}
