package org.solmerio.engine.index.core.step;

import org.solmerio.engine.index.shared.CommitDescriptor;

/**
 * Superclass for code scope analysis steps that output to an <em>immutable</em> commit. No other modifications are made
 * in the output commit.
 *
 * <p>
 * For example, this is the case for steps that run on a given maintained interval, instead of on update events.
 * </p>
 *
 * @implNote This uses the functionality of {@link AnalysisStepBase} to mimic a synchronous executor step.
 */
public abstract class PeriodicAnalysisStepBase extends AnalysisStepBase {

	/** {@inheritDoc} */
	@Override
	public final void execute() throws Exception {
		// Final, so every subclass's resulting commit is always handed to the context.
		context.consumeOutputCommit(executeAndReturnCommitResult());
	}

	/**
	 * Executes the actual logic of this step and returns the resulting and immutable {@link CommitDescriptor}.
	 * Otherwise, behaves similar to {@link #execute()}.
	 */
	protected abstract CommitDescriptor executeAndReturnCommitResult() throws Exception;

}
