package org.solmerio.engine.index.core.block;

import org.solmerio.engine.index.shared.CommitDescriptor;

/** Represents the context of one invocation of a given {@link AnalysisStep} */
public class AnalysisStepContext {

	/**
	 * The trigger commit that scheduled the {@link AnalysisStep} this context
	 * belongs to.
	 */
	private final CommitDescriptor schedulingCommit;

	/** Constructor. */
	public AnalysisStepContext(CommitDescriptor schedulingCommit) {
		// The commit is stored as given; a null commit is not rejected here.
		this.schedulingCommit = schedulingCommit;
	}

	/**
	 * The trigger commit that scheduled the {@link AnalysisStep} this context
	 * belongs to.
	 */
	public CommitDescriptor getSchedulingCommit() {
		// This is the trigger commit of this invocation, which may differ from the commit whose
		// data a step processes.
		return schedulingCommit;
	}

}
