package org.solmerio.engine.service.api.provider;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Can be used as an annotation on a jax-rs parameter as well as a field to signal the flags the parameter or field
 * should be interpreted with in case it is a {@link Pattern}. This only affects when using this
 * annotation on a direct {@link Pattern} parameter or {@link Pattern} field or a constructor based on the {@link Pattern}.
 * It does not have any effect if the {@link Pattern} is an inner type inside the parameter or field type used.
 * For example it has no effect if the field is a HashMap{@literal <String, Pattern>}.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER, ElementType.FIELD})
public @interface RegExFlags {

	/**
	 * Flags to use for {@link Pattern#compile(String, int)} as given in {@link Pattern#flags()}.
	 * Examples are {@link Pattern#UNIX_LINES}, {@link Pattern#CASE_INSENSITIVE}, {@link Pattern#MULTILINE} and such.
	 * Those can be easily combined using integer addition.
	 */
	int value();
}
