/*
 * Global performance index sharing the project index's name and key layout, registered without the
 * NO_ROLLBACK option that the project variant sets.
 */
package org.solmerio.engine.index.run.performance;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.store.IStore;

/** The performance data of maintenance jobs. */
@Index(name = PerformanceIndexBase.INDEX_NAME, valueClasses = { PerformanceDetailEntry.class,
		PerformanceAggregateEntry.class })
public class GlobalPerformanceIndex extends PerformanceIndexBase implements IGlobalIndex {

	/** Constructor. */
	public GlobalPerformanceIndex(IStore store) {
		// The base wraps the store in one delegate that holds details, aggregates and state-change
		// times under distinct key prefixes.
		super(store);
	}
}
