package org.solmerio.engine.index.code_clones.report;

import org.solmerio.engine.index.code_clones.core.CloneClass;

/** Receives the clone classes found by a detection. */
public interface ICloneClassReporter {

	/** Reports a clone class. */
	void report(CloneClass cloneClass);
}
