/*
 * Relays the progress of a running minimization job into storage and turns cancellation into an
 * InterruptedException. Nested processes form a stack: processStarts pushes an entry, the
 * reportProgress variants and setProcessMaxSteps replace the top entry, and processDone pops it.
 * Each change is written onto the job run record in the jobs index, so processStarts must come
 * before any other progress call. A job counts as cancelled once its run record or its options
 * entry has vanished, and both the options check and throttled progress writes wait out a
 * five-second interval.
 */
package com.melnevo.service.testimpact;

import com.melnevo.index.testimpact.TestMinimizationJobOptionsIndex;
import com.melnevo.index.testimpact.TestMinimizationJobRun;
import com.melnevo.index.testimpact.TestMinimizationJobsIndex;
import com.melnevo.index.utils.AsyncServiceJobRun;

import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.LinkedList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.date.DurationUtils;

/** {@link MinimizationProgressCallback} that reports progress to the storage. */
class AsyncMinimizationProgressCallback implements MinimizationProgressCallback {

	private static final Duration INTERRUPT_CHECK_INTERVAL = Duration.ofSeconds(5);
	/**
	 * Only the writes from reportProgress are throttled; the writes on process start and done go
	 * out every time.
	 */
	private static final Duration PROGRESS_REPORTING_INTERVAL = Duration.ofSeconds(5);
	private static final Logger LOGGER = LogManager.getLogger();

	private final String jobId;

	private final TestMinimizationJobsIndex jobIndex;

	private final TestMinimizationJobOptionsIndex jobOptionsIndex;

	/**
	 * The innermost running process sits at the head, where push, pop and peek all act.
	 */
	private final LinkedList<AsyncServiceJobRun.ProcessProgress> processStack = new LinkedList<>();

	/**
	 * Both timestamps start at construction, so the first throttled check and write are timed from
	 * when the callback was created.
	 */
	private Instant lastInterruptCheckInStorage = Instant.now();
	private Instant lastProgressReporting = Instant.now();

	AsyncMinimizationProgressCallback(String jobId, TestMinimizationJobsIndex jobIndex,
			TestMinimizationJobOptionsIndex jobOptionsIndex) {
		this.jobId = jobId;
		this.jobIndex = jobIndex;
		this.jobOptionsIndex = jobOptionsIndex;
	}

	/**
	 * Checks cancellation before pushing so a cancelled job starts no new process; the write also
	 * sets the job description to this process, and returning this allows chaining.
	 */
	@Override
	public AsyncMinimizationProgressCallback processStarts(String processDescription)
			throws InterruptedException, StorageException {
		interruptIfCancelled();
		processStack.push(new AsyncServiceJobRun.ProcessProgress(processDescription, 0, 0));
		TestMinimizationJobRun job = loadCurrentJobAbortIfStopped();
		storeUpdatedJob(job.withDescription(processDescription).withProgressStack(processStack));
		return this;
	}

	/**
	 * Pops before loading the job, so the stack is already shortened even if the load throws
	 * because the job is gone.
	 */
	@Override
	public void processDone() throws InterruptedException, StorageException {
		if (processStack.isEmpty()) {
			throw new IllegalStateException("Please call `processStarts` before `processDone`.");
		}
		processStack.pop();
		TestMinimizationJobRun job = loadCurrentJobAbortIfStopped();
		storeUpdatedJob(job.withProgressStack(processStack));
		interruptIfCancelled();
	}

	/**
	 * Keeps the current step and changes only the bound, e.g. top ("Parse", 3, 10) with maxSteps
	 * 20 becomes ("Parse", 3, 20).
	 */
	@Override
	public void setProcessMaxSteps(int maxSteps) throws InterruptedException, StorageException {
		if (processStack.isEmpty()) {
			throw new IllegalStateException("Please call `processStarts` before `processDone`.");
		}
		AsyncServiceJobRun.ProcessProgress process = processStack.peek();
		reportProgress(process.step(), maxSteps);
	}

	/**
	 * The top entry is replaced by pop and push, keeping its description. The in-memory stack
	 * always changes, but storage sees it only when the interval has passed, so intermediate steps
	 * may never be written.
	 */
	@Override
	public void reportProgress(int step, int maxSteps) throws InterruptedException, StorageException {
		if (processStack.isEmpty()) {
			throw new IllegalStateException("Please call `processStarts` before `reportProgress`.");
		}
		AsyncServiceJobRun.ProcessProgress process = processStack.pop();
		processStack.push(new AsyncServiceJobRun.ProcessProgress(process.processDescription(), step, maxSteps));

		// Avoid flooding the backend with requests in case the get's updated very quickly
		if (DurationUtils.elapsed(PROGRESS_REPORTING_INTERVAL, lastProgressReporting)) {
			lastProgressReporting = Instant.now();
			TestMinimizationJobRun job = loadCurrentJobAbortIfStopped();
			storeUpdatedJob(job.withProgressStack(processStack));
		}
	}

	@Override
	public void reportProgress(int step) throws InterruptedException, StorageException {
		if (processStack.isEmpty()) {
			throw new IllegalStateException("Please call `processStarts` before `processDone`.");
		}
		AsyncServiceJobRun.ProcessProgress process = processStack.peek();
		reportProgress(step, process.maxSteps());
	}

	/**
	 * Advances by one: top ("Parse", 3, 10) becomes ("Parse", 4, 10).
	 */
	@Override
	public void reportProgress() throws InterruptedException, StorageException {
		if (processStack.isEmpty()) {
			throw new IllegalStateException("Please call `processStarts` before `processDone`.");
		}
		AsyncServiceJobRun.ProcessProgress process = processStack.peek();
		reportProgress(process.step() + 1, process.maxSteps());
	}

	@Override
	public void interruptIfCancelled() throws InterruptedException, StorageException {
		if (DurationUtils.elapsed(INTERRUPT_CHECK_INTERVAL, lastInterruptCheckInStorage)) {
			lastInterruptCheckInStorage = Instant.now();
			checkJobStillExists();
		}
	}

	/**
	 * A missing run record, as after stopAndDeleteJob, is raised as InterruptedException so
	 * callers abort the same way as on cancellation.
	 */
	private TestMinimizationJobRun loadCurrentJobAbortIfStopped() throws InterruptedException, StorageException {
		TestMinimizationJobRun result = jobIndex.getValue(jobId);
		if (result == null) {
			throw new InterruptedException("The job is no longer scheduled. Aborting.");
		}
		return result;
	}

	/**
	 * Write failures are logged and swallowed, so a failed progress update does not abort the
	 * computation.
	 */
	private void storeUpdatedJob(TestMinimizationJobRun jobRun) {
		try {
			jobIndex.setValue(jobRun.getId(), jobRun);
		} catch (StorageException e) {
			LOGGER.error("Failed storing updated job info", e);
		}
	}

	/**
	 * Looks in the options index rather than the jobs index; an empty contained-keys result means
	 * the options entry was deleted.
	 */
	private void checkJobStillExists() throws InterruptedException, StorageException {
		if (jobOptionsIndex.getContainedKeys(Collections.singletonList(jobId)).isEmpty()) {
			throw new InterruptedException("The job is no longer scheduled. Aborting.");
		}
	}
}
