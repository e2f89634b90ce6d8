/*
 * Periodically deletes aged test minimization jobs across every project returned by the project
 * index, going through each project's job index and deciding per job from its status and start
 * timestamp. Jobs that never reached DONE lose their options, job entry and results once the
 * shorter period has passed. DONE jobs keep their job and options entries and only have their
 * stored results cleared after the longer period. Both periods are measured from the job's start
 * timestamp, not from when it finished.
 */
package com.melnevo.service.testimpact;

import com.melnevo.index.testimpact.TestMinimizationJobOptionsIndex;
import com.melnevo.index.testimpact.TestMinimizationJobResultIndex;
import com.melnevo.index.testimpact.TestMinimizationJobRun;
import com.melnevo.index.testimpact.TestMinimizationJobsIndex;
import com.melnevo.index.utils.AsyncServiceJobRun;

import java.time.Duration;

import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.trigger.MaintenanceTriggerBase;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.date.DurationUtils;

/**
 * Maintenance trigger that removes old test minimization jobs.
 */
public class TestMinimizationCleanupTrigger extends MaintenanceTriggerBase {

	/** The duration after which the results of a completed job should be cleared. */
	private static final Duration CLEANUP_RESULTS_AFTER = Duration.ofDays(30);

	/** The duration after which a unfinished job should be removed. */
	private static final Duration DISCARD_UNFINISHED_JOBS_AFTER = Duration.ofDays(2);

	/** {@inheritDoc} */
	@Override
	public void execute() throws Exception {
		ProjectIndex projectIndex = indexLayer.openGlobalIndex(ProjectIndex.class);

		for (ProjectInfo projectInfo : projectIndex.getAllProjectInfos()) {

			CommitResolvingStorageSystem storageSystem = indexLayer.openProjectStorageSystem(projectInfo);
			// The same per-project storage system also supplies the options and result indexes
			// below, so all three indexes for a job are addressed by the same job id.
			TestMinimizationJobsIndex jobsIndex = storageSystem.openProjectIndex(TestMinimizationJobsIndex.class, null);
			for (Pair<String, TestMinimizationJobRun> entry : jobsIndex.getAllEntries()) {
				TestMinimizationJobRun job = entry.getSecond();

				// Any status other than DONE (scheduled, running or failed) counts as unfinished,
				// so a FAILED job is discarded after the short period too.
				boolean removeJob = job.getStatus() != AsyncServiceJobRun.EJobStatus.DONE
						&& DurationUtils.elapsed(DISCARD_UNFINISHED_JOBS_AFTER, job.getStartTimestamp());

				// Example: a RUNNING job started 3 days ago gives removeJob and clearJobResults
				// both true; a DONE job started 3 days ago gives neither; a DONE job started 31
				// days ago gives only clearJobResults.
				boolean clearJobResults = removeJob
						|| (job.getStatus() == AsyncServiceJobRun.EJobStatus.DONE
								&& (DurationUtils.elapsed(CLEANUP_RESULTS_AFTER, job.getStartTimestamp())));

				// Removal deletes the options entry before the job entry; results are handled
				// separately below because DONE jobs can need clearing without removal.
				if (removeJob) {
					TestMinimizationJobOptionsIndex optionsIndex = storageSystem
							.openProjectIndex(TestMinimizationJobOptionsIndex.class, null);
					optionsIndex.removeValue(job.getId());
					jobsIndex.removeValue(job.getId());
				}

				if (clearJobResults) {
					TestMinimizationJobResultIndex resultsIndex = storageSystem
							.openProjectIndex(TestMinimizationJobResultIndex.class, null);
					// Runs for removed jobs too, so a discarded unfinished job leaves no partial
					// results behind.
					resultsIndex.clearResult(job.getId());
				}
			}

		}

	}

}
