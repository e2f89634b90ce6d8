package org.solmerio.engine.index.core.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.solmerio.engine.persistence.index.IStorageIndex;

/**
 * Annotation for indices storing branching information (versions) for an index.
 * <p>
 * The syntax of the annotation is analogous to {@link IndexAccess}, but where {@code BranchingLayerAccess} refers to a
 * *storage index that is marked as a branching layer*
 */
@Documented
@Target({ ElementType.FIELD })
@Retention(RetentionPolicy.RUNTIME)
public @interface BranchingLayerAccess {

	/**
	 * Class to be injected. IMPORTANT: This must either be a branching layer or be extended with a call to
	 * {@link IndexAttributesBuilder#withBranchingLayerIds()}.
	 */
	Class<? extends IStorageIndex> value();

	/** Optional name of the index. */
	String indexName() default "";

}
