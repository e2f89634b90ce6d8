/*
 * Abstract base for an analysis step unit that holds its per-invocation context, so callers must
 * pass that context to init before calling getSchedulingCommit.
 */
package org.solmerio.engine.index.core.block;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/** Base class for all individual units in an {@link AnalysisStep} */
public abstract class AnalysisStepBase {

	private AnalysisStepContext context;

	protected CommitDescriptor getSchedulingCommit() {
		return context.getSchedulingCommit();
	}

	/**
	 * Final, so subclasses cannot change how the context is stored.
	 */
	public final void init(AnalysisStepContext context) {
		this.context = context;
	}

	public abstract void execute() throws StorageException;

}
