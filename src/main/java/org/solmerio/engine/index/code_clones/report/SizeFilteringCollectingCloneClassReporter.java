package org.solmerio.engine.index.code_clones.report;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.code_clones.core.CloneClass;

/**
 * Collects clone classes, leaving out those with more clones than a limit, as
 * they cost much memory and run time.
 */
public class SizeFilteringCollectingCloneClassReporter extends CollectingCloneClassReporter {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The maximal number of clones of a reported class. */
	private final int cloneClassSizeLimit;

	/** Constructor. */
	public SizeFilteringCollectingCloneClassReporter(int cloneClassSizeLimit) {
		this.cloneClassSizeLimit = cloneClassSizeLimit;
	}

	@Override
	public void report(CloneClass cloneClass) {
		if (cloneClass.size() > cloneClassSizeLimit) {
			LOGGER.info("Clone class with {} instances exceeds the limit of {} and is not reported: {}",
					cloneClass.size(), cloneClassSizeLimit, cloneClass);
			return;
		}
		super.report(cloneClass);
	}
}
