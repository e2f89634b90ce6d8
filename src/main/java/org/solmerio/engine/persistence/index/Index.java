package org.solmerio.engine.persistence.index;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.atteo.classindex.IndexAnnotated;
import org.solmerio.engine.persistence.index.schema.EStorageOption;

/**
 * Describes an index class: the name of the store it uses, the storage options of that store and the classes of the
 * values it keeps. Annotated classes are listed at compile time, see {@link IndexCrawler}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Inherited
@IndexAnnotated
public @interface Index {

	/** The name of the index, which is also the name of its store. */
	String name();

	/** The storage options of the store. */
	EStorageOption[] options() default {};

	/** The classes of the values stored by the index. */
	Class<?>[] valueClasses() default {};
}
