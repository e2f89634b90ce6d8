package org.solmerio.engine.index.code_clones.report;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.code_clones.core.CloneClass;

/**
 * Collects all reported clone classes. A clone class that equals one already
 * collected (e.g. found again from another of its files) is kept once.
 */
public class CollectingCloneClassReporter implements ICloneClassReporter {

	/** The collected clone classes. */
	private final Set<CloneClass> cloneClasses = new LinkedHashSet<>();

	@Override
	public void report(CloneClass cloneClass) {
		cloneClasses.add(cloneClass);
	}

	/** Returns the collected clone classes. */
	public List<CloneClass> getCloneClasses() {
		return new ArrayList<>(cloneClasses);
	}
}
