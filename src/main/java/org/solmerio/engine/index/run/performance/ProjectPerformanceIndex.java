package org.solmerio.engine.index.run.performance;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** The performance data of a project (measurements of the analysis runs, kept on rollback). */
@Index(name = PerformanceIndexBase.INDEX_NAME, options = EStorageOption.NO_ROLLBACK, valueClasses = { PerformanceDetailEntry.class,
		PerformanceAggregateEntry.class })
public class ProjectPerformanceIndex extends PerformanceIndexBase implements IProjectIndex {

	/** Constructor. */
	public ProjectPerformanceIndex(IStore store) {
		super(store);
	}
}
