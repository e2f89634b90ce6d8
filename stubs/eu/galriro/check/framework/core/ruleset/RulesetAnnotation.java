// Stand-in for the check framework's ruleset annotation (the maker's language engine is not served).
package eu.galriro.check.framework.core.ruleset;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.atteo.classindex.IndexAnnotated;

/**
 * Marks an annotation type as a ruleset: checks carry that annotation with the rule they implement as its value.
 * The class index lists all ruleset annotation types.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.ANNOTATION_TYPE)
@IndexAnnotated
public @interface RulesetAnnotation {

	/** The enum whose constants (implementing {@link IRulesetRule}) are the rules of the ruleset. */
	Class<? extends Enum<?>> rules();
}
