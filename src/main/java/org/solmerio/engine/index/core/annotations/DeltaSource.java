package org.solmerio.engine.index.core.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.solmerio.engine.persistence.index.IStorageIndex;

/**
 * Annotation for indices storing deltas for an index which is typically injected to a {@code IDelta} object.
 * <p>
 * The syntax of the annotation is analogous to {@link IndexAccess}, but where {@code DeltaSource} refers to a *storage
 * index that is marked as a branching layer*
 */
@Documented
@Target({ ElementType.FIELD })
@Retention(RetentionPolicy.RUNTIME)
public @interface DeltaSource {

	/**
	 * Branching class that implements {@code IDelta}
	 */
	Class<? extends IStorageIndex> value();

	/** Optional name of the index. */
	String indexName() default "";

}
