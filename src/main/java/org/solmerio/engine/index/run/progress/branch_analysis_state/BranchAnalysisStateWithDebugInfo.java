package org.solmerio.engine.index.run.progress.branch_analysis_state;

import java.io.Serializable;
import java.util.UUID;

import org.solmerio.engine.index.run.scheduling.ScheduledJob;

/**
 * {@link BranchAnalysisStateBase} that also keeps the writing job for each write, so that conflict
 * messages name it. Used when store overlaps are debugged.
 */
public class BranchAnalysisStateWithDebugInfo
		extends BranchAnalysisStateBase<BranchAnalysisStateWithDebugInfo.WriteInfo> {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The job of a write and its rollback ID. */
	public record WriteInfo(String job, UUID rollbackId) implements Serializable {
	}

	/** {@inheritDoc} */
	@Override
	protected WriteInfo createWriteInfo(ScheduledJob job) {
		return new WriteInfo(job.toString(), job.getJob().getRollbackId());
	}

	/** {@inheritDoc} */
	@Override
	protected UUID getRollbackId(WriteInfo writeInfo) {
		return writeInfo.rollbackId();
	}

	/** {@inheritDoc} */
	@Override
	protected String describe(WriteInfo writeInfo) {
		return "written by " + writeInfo.job();
	}
}
