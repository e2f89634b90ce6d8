package org.solmerio.engine.index.core.step;

import java.io.File;
import java.io.IOException;
import java.util.function.Consumer;

import org.solmerio.engine.index.run.worker.WorkerJobExecutor;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.util.TempFileFactory;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.lib.commons.filesystem.CanonicalFile;

/**
 * Provides access to the runtime context of a {@link AnalysisStepBase} run.
 */
public class AnalysisStepContext {

	/** The commit whose data is to be analyzed. */
	private final CommitDescriptor schedulingCommit;

	/** The project for which this index is to be updated. */
	private final PublicProjectId projectId;

	/** Callback of the trigger worker that may be used to output commits. */
	private final Consumer<CommitDescriptor> outputCommitConsumer;

	/**
	 * The {@link IProfilingMonitor}
	 */
	private final IProfilingMonitor profilingMonitor;

	/**
	 * The worker-side implementation that can process tasks in parallel on the
	 * current worker.
	 */
	private final IParallelTaskExecutor parallelTaskExecutor;

	/** Temp-file creator. */
	private final TempFileFactory tempFileFactory;

	/** Lock provider. */
	private final ILockProvider lockProvider;

	/** Constructor. */
	public AnalysisStepContext(
			CommitDescriptor schedulingCommit,
			PublicProjectId projectId,
			IProfilingMonitor profilingMonitor,
			Consumer<CommitDescriptor> outputCommitConsumer,
			File tempFile,
			IParallelTaskExecutor parallelTaskExecutor,
			ILockProvider lockProvider) throws IOException {

		// Values are stored exactly as given. The scheduling commit is exposed unchanged by
		// getSchedulingCommit.
		this.schedulingCommit = schedulingCommit;
		this.projectId = projectId;
		this.profilingMonitor = profilingMonitor;
		this.outputCommitConsumer = outputCommitConsumer;
		// The factory is built once per context. Every getTempFile call and every holder of
		// getTempFileFactory therefore share the one factory created from tempFile.
		this.tempFileFactory = new TempFileFactory(tempFile);
		this.parallelTaskExecutor = parallelTaskExecutor;
		this.lockProvider = lockProvider;
	}

	/**
	 * Gets the commit for which the analysis step should run its analysis
	 * process.
	 */
	public CommitDescriptor getSchedulingCommit() {
		return schedulingCommit;
	}

	/**
	 * Gets the profiling monitor associated with the running step.
	 */
	public IProfilingMonitor getProfilingMonitor() {
		return profilingMonitor;
	}

	/**
	 * Provides {@code commit} as output of this step, so other dependant steps
	 * may potentially analyze it as well.
	 */
	public void consumeOutputCommit(CommitDescriptor commit) {
		// Passed straight to the trigger worker's callback with no buffering or deduplication
		// here, so every call emits the commit again.
		outputCommitConsumer.accept(commit);
	}

	/**
	 * Creates a temporary file. The caller must take care to delete is again
	 * via {@link CanonicalFile#deleteIfExistsRecursive()}.
	 */
	public CanonicalFile getTempFile(String prefix, String suffix) {
		return tempFileFactory.getTempFile(prefix, suffix);
	}

	/** Provides a temporary-file factory for this trigger run. */
	public TempFileFactory getTempFileFactory() {
		return tempFileFactory;
	}

	/**
	 * Gets the currently processed project.
	 */
	public PublicProjectId getProjectId() {
		return projectId;
	}

	/**
	 * The worker-side implementation that can process tasks in parallel on the
	 * current worker.
	 */
	/* package */ IParallelTaskExecutor getParallelTaskExecutor() {
		// Package-private, so only classes in this package can reach the parallel executor.
		return parallelTaskExecutor;
	}

	/** Provides the lock mechanism. */
	public ILockProvider getLockProvider() {
		return lockProvider;
	}

	/** See {@link WorkerJobExecutor#setAdditionalLog4jContext(String)} */
	public void setLoggingContextInformation(String info) {
		// This is a static call on the worker executor, so the information is not stored in this
		// context object and is not scoped to it.
		WorkerJobExecutor.setAdditionalLog4jContext(info);
	}
}
