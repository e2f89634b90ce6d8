package org.solmerio.engine.index.run.progress.branch_analysis_state;

import java.util.UUID;

import org.solmerio.engine.index.run.scheduling.ScheduledJob;

/** {@link BranchAnalysisStateBase} that keeps the rollback ID of the writing job for each write. */
public class BranchAnalysisState extends BranchAnalysisStateBase<UUID> {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** {@inheritDoc} */
	@Override
	protected UUID createWriteInfo(ScheduledJob job) {
		return job.getJob().getRollbackId();
	}

	/** {@inheritDoc} */
	@Override
	protected UUID getRollbackId(UUID writeInfo) {
		return writeInfo;
	}

	/** {@inheritDoc} */
	@Override
	protected String describe(UUID writeInfo) {
		return "rollback " + writeInfo;
	}
}
