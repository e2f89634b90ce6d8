/*
 * Runs one asynchronous minimization job named by the job descriptor's parameter. The job's status
 * in the project's job index acts as a state machine: only a SCHEDULED job is run; any other
 * status ends the run, with everything that is not already FAILED rewritten to FAILED. A run marks
 * the job RUNNING, reads its stored request options, and computes the result through
 * TestMinimizationService with a callback that writes progress into the job indexes. It then
 * stores the clusters position by position in the result index, and only after that marks the job
 * DONE with its retained coverage. The three indexes it writes are declared as write stores.
 */
package com.melnevo.service.testimpact;

import com.google.common.collect.ImmutableSet;
import com.melnevo.index.testimpact.TestMinimizationJobOptionsIndex;
import com.melnevo.index.testimpact.TestMinimizationJobResultIndex;
import com.melnevo.index.testimpact.TestMinimizationJobRun;
import com.melnevo.index.testimpact.TestMinimizationJobsIndex;
import com.melnevo.index.testimpact.TestMinimizationRequestOptions;
import com.melnevo.index.utils.AsyncServiceJobRun;
import com.melnevo.service.testimpact.prioritization.PrioritizableTestCluster;

import java.util.Collections;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.reflect.ReflectionUtils;

/**
 * Trigger that computes a minimized test-suite based on user-provided
 * constraints (e.g. maximal execution time).
 */
public class TestMinimizationTrigger extends PrivilegedTriggerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	public void execute() throws Exception {

		InternalProjectId projectId = jobDescriptor.getInternalProjectId();
		// The descriptor parameter is the job id, the key for the job, options and result indexes
		// alike.
		String jobId = jobDescriptor.getParameter();

		TestMinimizationJobsIndex jobsIndex = openJobIndex(projectId);
		TestMinimizationJobRun job = jobsIndex.getValue(jobId);

		// Every status except SCHEDULED and FAILED, including RUNNING and DONE, is rewritten to
		// FAILED here, and the job is not run.
		if (job.getStatus() != AsyncServiceJobRun.EJobStatus.SCHEDULED) {
			if (job.getStatus() != AsyncServiceJobRun.EJobStatus.FAILED) {
				jobsIndex.setValue(job.getId(), job.withJobStatus(AsyncServiceJobRun.EJobStatus.FAILED));
				LOGGER.warn(String.format("Unfinished test minimization job %s set to FAILED.", job.getId()));
			}
			return;
		}
		// Marking RUNNING before the work means a later invocation for the same id takes the
		// branch above instead of running the job twice.
		jobsIndex.setValue(job.getId(),
				job.withJobStatus(AsyncServiceJobRun.EJobStatus.RUNNING).withProgressStack(Collections.emptyList())
						.withRetainedCoverage(0.0));

		MinimizationProgressCallback callback = createMinimizationProgressCallback(projectId, job);

		TestMinimizationJobOptionsIndex jobOptionsIndex = openJobOptionsIndex(projectId);
		TestMinimizationRequestOptions options = jobOptionsIndex.getValue(jobId);

		// If this throws, the stored status stays RUNNING, which the cleanup trigger treats as
		// unfinished and discards after its short period.
		TestMinimizationResult result = runMinimizationJob(projectId, job, options, callback);

		// Results are written before the status turns DONE, so a DONE job always has its clusters
		// stored.
		storeMinimizationResult(jobId, projectId, result, callback);
		// The final entry is derived from the job read at the start, with the progress stack
		// emptied, not from entries the callback wrote in between.
		jobsIndex.setValue(job.getId(), job.withJobStatus(AsyncServiceJobRun.EJobStatus.DONE)
				.withProgressStack(Collections.emptyList())
				.withRetainedCoverage(result.getRetainedTestCoverage()));
	}

	private @NonNull TestMinimizationResult runMinimizationJob(InternalProjectId projectId, TestMinimizationJobRun job,
			TestMinimizationRequestOptions options, MinimizationProgressCallback callback)
			throws StorageException, InterruptedException {
		CommitResolvingStorageSystem projectStorage = indexLayer.openProjectStorageSystem(projectId);
		GlobalStorageSystem globalStorage = indexLayer.openGlobalStorageSystem();
		UserIndex userIndex = indexLayer.openGlobalIndex(UserIndex.class);
		// The computation runs with the permissions of the user who submitted the job, looked up
		// by username in the global user index.
		User user = userIndex.getValue(job.getUsername());

		return TestMinimizationService.minimizeTestSuite(projectStorage, globalStorage, user, options, callback);
	}

	private MinimizationProgressCallback createMinimizationProgressCallback(InternalProjectId projectId,
			TestMinimizationJobRun initialJob) throws StorageException {

		TestMinimizationJobsIndex jobIndex = openJobIndex(projectId);
		TestMinimizationJobOptionsIndex jobOptionsIndex = openJobOptionsIndex(projectId);

		return new AsyncMinimizationProgressCallback(initialJob.getId(), jobIndex, jobOptionsIndex);
	}

	private void storeMinimizationResult(String jobId, InternalProjectId projectId, TestMinimizationResult result,
			MinimizationProgressCallback callback) throws StorageException, InterruptedException {
		// Cluster positions start at 0 and follow the selection order, and progress advances once
		// per stored cluster.
		try (MinimizationProgressCallback ignore = callback.processStarts("Storing Results")) {
			callback.setProcessMaxSteps(result.getTestCluster().size());

			TestMinimizationJobResultIndex resultIndex = openJobResultsIndex(projectId);

			int pos = 0;
			for (PrioritizableTestCluster cluster : result.getTestCluster()) {
				resultIndex.putToResultAt(jobId, pos, cluster);
				pos++;
				callback.reportProgress(pos);
			}
		}
	}

	/**
	 * Each helper opens the project storage system afresh and returns the named project index from
	 * it.
	 */
	private TestMinimizationJobsIndex openJobIndex(InternalProjectId projectId) throws StorageException {
		return indexLayer.openProjectStorageSystem(projectId)
				.openProjectIndex(TestMinimizationJobsIndex.class, null);
	}

	private TestMinimizationJobOptionsIndex openJobOptionsIndex(InternalProjectId projectId)
			throws StorageException {
		return indexLayer.openProjectStorageSystem(projectId)
				.openProjectIndex(TestMinimizationJobOptionsIndex.class, null);
	}

	private TestMinimizationJobResultIndex openJobResultsIndex(InternalProjectId projectId) throws StorageException {
		return indexLayer.openProjectStorageSystem(projectId)
				.openProjectIndex(TestMinimizationJobResultIndex.class, null);
	}

	@Override
	public boolean shouldRescheduleOnError() {
		// A failed job is not retried; its non-DONE status leaves it for the cleanup trigger.
		return false;
	}

	@Override
	public ETriggerConcurrency getConcurrency() {
		return ETriggerConcurrency.OUTPUT_ISOLATED;
	}

	@Override
	public Set<String> getWriteStores() {
		// Lists exactly the three indexes this trigger writes, by the name in each class's Index
		// annotation.
		return ImmutableSet.of(getIndexName(TestMinimizationJobOptionsIndex.class),
				getIndexName(TestMinimizationJobsIndex.class), getIndexName(TestMinimizationJobResultIndex.class));
	}

	private <I extends IndexBase> String getIndexName(Class<I> indexClass) {
		return ReflectionUtils.getAnnotation(indexClass, Index.class).name();
	}

}
