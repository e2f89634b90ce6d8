package org.solmerio.engine.index.core.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation for index access.
 * <p>
 * Annotating a field with this annotation adds the index that is specified by the given name and its access mode. The
 * interfaces {@link IIndexInjection} and {@link IResourcelessIndexInjection} are more generic approaches to access an
 * index.
 * <ul>
 * <li>If you simply want to specify that you want to have a certain index you should use {@link #EIndexAccessMode#WRITE}
 * so the deltas get correctly computed for the index.</li>
 * <li>If you want to specify which indices are used as branching layer indices(IDelta#getBranchingLayerId()) you should
 * use {@link #EIndexAccessMode#BRANCHING_LAYER_ONLY}.</li>
 * <li>If you are sure that no delta has to be computed for the specified index you can use
 * {@link #EIndexAccessMode#READ}. Beware:If the scheduler is not notified of index deltas in {@link IStorage} or about
 * {@link IIndex}, it may miss delta propagations and the analysis will result in inconsistent indices even after a
 * restart!</li>
 * </ul>
 */
@Documented
@Target({ ElementType.FIELD })
@Retention(RetentionPolicy.RUNTIME)
public @interface IndexAccess {

	// WRITE lets deltas be computed for the index. READ skips that, with the risk described above.
	EIndexAccessMode value();

	// Optional name of the index, used as in the other access annotations.
	String indexName() default "";

	/**
	 * By default, when your analysis step periodically creates index entries for new paths or other concepts not yet in
	 * the index, the DeltaCreationPlugin will add those to the index delta for the current snapshot. For some very
	 * large or volatile indices where the delta creation is too slow or the delta is not needed due to other reasons
	 * you can skip delta creation for the index by setting this option to true.
	 *
	 * IMPORTANT: Only skip delta creation for indices if you perform your own delta creation. Otherwise, this will
	 * result in serious issues with the incremental analysis, especially after a restart.
	 *
	 * The simplest way to use this is to directly tell the InMemoryCachingIndex you use to not create deltas, which
	 * then prevents this whole issue. Most of the time this is the best thing to do and we recommend you do it!
	 * Otherwise you need to create the deltas yourself as described above.
	 *
	 * For safety reasons this is only possible for indices that are used in a writeable mode.
	 */
	boolean skipDeltaCreation() default false;

}
