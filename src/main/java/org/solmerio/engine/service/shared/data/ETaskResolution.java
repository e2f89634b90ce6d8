package org.solmerio.engine.service.shared.data;

/** The resolution of a task. */
public enum ETaskResolution {

	/** The task has no resolution yet. */
	NONE,

	/** The task has been done. */
	DONE,

	/** The task is invalid. */
	INVALID,

	/** The task will not be done. */
	WONT_FIX
}
