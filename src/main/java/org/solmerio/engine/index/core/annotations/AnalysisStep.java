package org.solmerio.engine.index.core.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.solmerio.engine.index.core.trigger.EAnalysisStepParameter;

/**
 * Configuration for anaylsis steps, such as {@link ITriggerType}, and
 * {@link ISnapshotInfoContributer}.
 * <p>
 * An example configuration could be the following:
 *
 * <pre>
 * &#64;AnalysisStep(hints = EAnalysisStepParameter.STORE_AFFECTED_RESOURCES, concurrencyLimit = &#64;ConcurrencyLimit(maxConcurrency = 2))
 * </pre>
 * <p>
 * The example above instructs the indexing infrastructure do store relevant resource trees (i.e. added, modified,
 * removed, and unaffected resources) separately from the index. Using this we can re-schedule an analysis step for a
 * broken snapshot.
 * <p>
 * The example also instructs the indexing infrastructure to only run the marked analysis step with at most 2 jobs in
 * parallel.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE })
public @interface AnalysisStep {

	/**
	 * Hints what information the indexing infrastructure should store for this step.
	 */
	EAnalysisStepParameter[] hints() default {};

	/**
	 * Configuration of concurrent scheduling limitations.
	 */
	ConcurrencyLimit concurrencyLimit() default @ConcurrencyLimit;

	/**
	 * Annotation to configure concurrency limitations for an {@link AnalysisStep}.
	 */
	@interface ConcurrencyLimit {

		/**
		 * Sets a fixed number of concurrent {@link ITriggerType}s that can be processed at any given point in time.
		 * <p>
		 * If zero, any number of concurrent {@link ITriggerType}s is allowed.
		 */
		int maxConcurrency() default 0;

		/**
		 * Sets a global property, which we will interpret as an integer, to limit the number of concurrent
		 * {@link ITriggerType}s that can be processed at any given point in time.
		 * <p>
		 * If unset, {@link #maxConcurrency} or no limit applies.
		 */
		String maxConcurrencyProperty() default "org.solmerio.engine.index.core.annotations.AnalysisStep.LimitConcurrentScheduling.maxConcurrencyProperty";
	}

}
