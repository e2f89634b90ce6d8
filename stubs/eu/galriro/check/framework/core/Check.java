// Stand-in for the check framework's check annotation (the maker's language engine is not served).
package eu.galriro.check.framework.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.atteo.classindex.IndexAnnotated;

/** Marks a class as a check; the class index lists all such classes. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@IndexAnnotated
public @interface Check {

	/** The id of the check, which is also the id of its findings. */
	String id();

	/** The readable name of the check; the class name if empty. */
	String name() default "";
}
