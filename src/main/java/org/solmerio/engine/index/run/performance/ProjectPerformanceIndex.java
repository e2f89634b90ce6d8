package org.solmerio.engine.index.run.performance;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.store.IStore;

/** The performance data of a project. */
@Index(name = PerformanceIndexBase.INDEX_NAME, valueClasses = { PerformanceDetailEntry.class,
		PerformanceAggregateEntry.class })
public class ProjectPerformanceIndex extends PerformanceIndexBase implements IProjectIndex {

	/** Constructor. */
	public ProjectPerformanceIndex(IStore store) {
		super(store);
	}
}
