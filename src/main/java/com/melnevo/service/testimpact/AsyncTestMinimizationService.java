/*
 * Serves the REST endpoints for asynchronous test minimization: putJob records a job and hands it
 * to the scheduler, and the other endpoints read, list, stream or delete what belongs to that job.
 * Each job lives in three project indexes under the same job id: its run record, its request
 * options and its results. The options entry decides whether a job counts as present for deletion
 * and result access. AsyncMinimizationProgressCallback treats a missing run record or options
 * entry as cancellation, which is how deleting a job reaches a running computation.
 */
package com.melnevo.service.testimpact;

import com.melnevo.index.testimpact.CoverageUnitToMethodsMapIndex;
import com.melnevo.index.testimpact.MethodId;
import com.melnevo.index.testimpact.TestMinimizationJobOptionsIndex;
import com.melnevo.index.testimpact.TestMinimizationJobResultIndex;
import com.melnevo.index.testimpact.TestMinimizationJobRun;
import com.melnevo.index.testimpact.TestMinimizationJobsIndex;
import com.melnevo.index.testimpact.TestMinimizationRequestOptions;
import com.melnevo.service.IteratorStreaming;
import com.melnevo.service.testimpact.prioritization.PrioritizableTestCluster;

import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Response;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.StorageIterator;
import org.solmerio.engine.persistence.store.StorageIterators;
import org.solmerio.lib.commons.date.DateTimeUtils;

@Path("api/projects/{project}/minimized-tests")
public class AsyncTestMinimizationService extends TestReductionApiBase implements IAsyncTestMinimizationServiceApi {

	/**
	 * Options are stored before the run record and both before scheduling, so both entries exist
	 * when the job id is handed to the scheduler in the descriptor; the description starts empty
	 * and the start time comes from the shared clock.
	 */
	@Override
	public String putJob(TestMinimizationRequestOptions testMinimizationRequestOptions, Set<String> tests)
			throws StorageException {
		// The tests from the request body are stored inside the options object, so they persist
		// with the other job arguments.
		testMinimizationRequestOptions.setTests(tests);
		TestMinimizationJobsIndex jobsIndex = openJobsIndex();
		TestMinimizationJobOptionsIndex jobOptionsIndex = openJobOptionsIndex();
		TestMinimizationJobRun job = new TestMinimizationJobRun(getUser().getUsername(),
				DateTimeUtils.getClock().millis(), "");
		jobOptionsIndex.setValue(job.getId(), testMinimizationRequestOptions);
		jobsIndex.setValue(job.getId(), job);

		JobDescriptor jobDescriptor = new JobDescriptor(serviceInfo.getInternalId(), serviceInfo.getPrimaryPublicId(),
				TestMinimizationTrigger.class, null, job.getId(),
				"Scheduled through the AsyncTestMinimizationService by the user '" + getUser().getUsername() + "'.");
		SchedulerCommunicator.scheduleExternalJob(getIndexLayer(), jobDescriptor);

		return job.getId();
	}

	/**
	 * A missing run record becomes a 404 via NotFoundException rather than a null body.
	 */
	@Override
	public TestMinimizationJobRun getJob(String jobId) throws StorageException {
		TestMinimizationJobRun result = openJobsIndex().getValue(jobId, false);
		if (result == null) {
			throw new NotFoundException(String.format("The queried job %s does no longer exist.", jobId));
		}
		return result;
	}

	@Override
	public TestMinimizationRequestOptions getJobOptions(String jobId) throws StorageException {
		TestMinimizationRequestOptions result = openJobOptionsIndex().getValue(jobId, false);
		if (result == null) {
			throw new NotFoundException(String.format("The queried job options %s do no longer exist.", jobId));
		}
		return result;
	}

	/**
	 * Loads every job of the project and filters in memory, returning only jobs whose username
	 * equals the caller's.
	 */
	@Override
	public List<TestMinimizationJobRun> getJobs() throws StorageException {

		List<TestMinimizationJobRun> jobs = openJobsIndex().getAllEntries().extractSecondList();

		return jobs.stream().filter(job -> job.getUsername().equals(getUser().getUsername()))
				.collect(Collectors.toList());
	}

	/**
	 * Presence is judged by the options entry; then the run record, options and results are
	 * removed in that order.
	 */
	@Override
	public void stopAndDeleteJob(String jobId) throws StorageException {
		checkJobStillPresent(jobId);

		openJobsIndex().removeValue(jobId);
		openJobOptionsIndex().removeValue(jobId);
		openTestResultsIndex().clearResult(jobId);
	}

	@Override
	public Response getResult(String jobId) throws StorageException {
		checkJobStillPresent(jobId);

		TestMinimizationJobResultIndex jobsIndex = openTestResultsIndex();

		StorageIterator<PrioritizableTestCluster> resultsIterator = jobsIndex.queryResults(jobId);
		return Response.ok(IteratorStreaming.createJsonStreamFromStorageIterator(resultsIterator)).build();
	}

	/**
	 * An unknown job already fails here with 404 from getJobOptions. The job's end commit picks
	 * the history point of the coverage index, so methods are resolved as of that commit.
	 */
	@Override
	public Response getAdditionallyCoveredMethods(String jobId) throws StorageException {
		TestMinimizationRequestOptions jobOptions = getJobOptions(jobId);
		TestMinimizationJobResultIndex jobsIndex = openTestResultsIndex();
		CoverageUnitToMethodsMapIndex testsToMethodsMapIndex = openProjectIndex(CoverageUnitToMethodsMapIndex.class,
				determineHistoryOption(jobOptions.toTiaRequestOptions().getEndCommit()));

		StorageIterator<Set<String>> resultIterator = buildAdditionallyCoveredIterator(jobId, jobsIndex,
				testsToMethodsMapIndex);
		return Response.ok(IteratorStreaming.createJsonStreamFromStorageIterator(resultIterator)).build();
	}

	/**
	 * Maps clusters in result order to the uniform paths of methods that no earlier cluster
	 * covered. alreadyCovered is shared by all clusters, so the output is only correct when
	 * consumed in order. Example: clusters covering {a, b}, then {b, c}, then {a} yield [{a, b},
	 * {c}, {}].
	 */
	@NonNull
	private StorageIterator<Set<String>> buildAdditionallyCoveredIterator(String jobId,
			TestMinimizationJobResultIndex jobsIndex, CoverageUnitToMethodsMapIndex testsToMethodsMapIndex)
			throws StorageException {
		Set<MethodId> alreadyCovered = new HashSet<>();
		return StorageIterators.mapSequentially(jobsIndex.queryResults(jobId), (testCluster) -> {
			var clusterTests = testCluster.getTests().stream().map(test -> new PartitionAndPath(test.getPartition(),
					test.getUniformPath())).collect(Collectors.toList());

			HashSet<String> additionallyCovered = new HashSet<>();
			for (Set<MethodId> coveredMethods : testsToMethodsMapIndex.getMethodsCoveredBy(clusterTests)) {
				for (MethodId method : coveredMethods) {
					// add returns false for a method already counted, so each method lands in at
					// most one set, that of the first cluster covering it.
					if (alreadyCovered.add(method)) {
						additionallyCovered.add(method.getUniformPath());
					}
				}
			}
			return additionallyCovered;
		});
	}

	private TestMinimizationJobResultIndex openTestResultsIndex() throws StorageException {
		return openProjectIndex(TestMinimizationJobResultIndex.class, null);
	}

	private TestMinimizationJobOptionsIndex openJobOptionsIndex() throws StorageException {
		return openProjectIndex(TestMinimizationJobOptionsIndex.class, null);
	}

	private TestMinimizationJobsIndex openJobsIndex() throws StorageException {
		return openProjectIndex(TestMinimizationJobsIndex.class, null);
	}

	/**
	 * Reports 404 when the options entry is gone, even if a run record still exists.
	 */
	private void checkJobStillPresent(String jobId) throws StorageException {
		if (openJobOptionsIndex().getContainedKeys(Collections.singletonList(jobId)).isEmpty()) {
			throw new NotFoundException(String.format("The queried job %s does no longer exist.", jobId));
		}
	}
}
