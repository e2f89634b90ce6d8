package org.solmerio.engine.index.core.step;

import com.google.common.annotations.VisibleForTesting;

import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.util.TempFileFactory;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.function.ConsumerWithException;

/**
 * Base class for all analysis steps.
 * 
 */
public abstract class AnalysisStepBase extends MultiThreadedTriggerBase {

	/**
	 * Gets the commit for which the analysis step should run its analysis
	 * process.
	 */
	protected @Nullable CommitDescriptor getSchedulingCommit() {
		// Taken from the shared step context and may be null, so callers must handle a missing
		// scheduling commit.
		return context.getSchedulingCommit();
	}

	/**
	 * Gets the currently processed project.
	 */
	protected PublicProjectId getProjectId() {
		return context.getProjectId();
	}

	/**
	 * Creates a temporary file with given {@code prefix} and {@code suffix}.
	 * The caller must take care to delete is again via
	 * {@link CanonicalFile#deleteIfExistsRecursive()}.
	 */
	protected CanonicalFile getTempFile(String prefix, String suffix) {
		// The file is only created here; deleting it is the caller's job.
		return context.getTempFile(prefix, suffix);
	}

	/**
	 * Creates a temporary file factory.
	 */
	protected TempFileFactory getTempFileFactory() {
		return context.getTempFileFactory();
	}

	/** Returns lock provider. */
	protected ILockProvider getLockProvider() {
		return context.getLockProvider();
	}

	/** Returns {@link IProfilingMonitor}. */
	public IProfilingMonitor getProfilingMonitor() {
		return context.getProfilingMonitor();
	}

	/** Processes {@code inputList} as a single batch. */
	@VisibleForTesting
	public static <T> void executeAtOnceForTesting(List<T> inputList,
			ConsumerWithException<List<T>, StorageException> action, int ignored) throws StorageException {
		// An empty list never reaches the action. The third argument is not used, and the whole
		// list goes to the action in one call.
		if (inputList.isEmpty()) {
			return;
		}
		action.accept(inputList);
	}
}
