package org.solmerio.engine.index.run.scheduling;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevo.index.issues.jira.JiraIssueUpdatePostAnalysisTrigger;
import com.melnevo.index.repository.git.gerrit.GerritAnalysisResultUploadTrigger;
import com.melnevo.service.testimpact.TestMinimizationTrigger;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.run.progress.ProjectAnalysisProgressIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;

/**
 * The post-revision triggers of a commit wait for the other jobs of their revision (at the commit or an earlier commit
 * of its branch), but not for each other nor for the jobs of later commits.
 */
class BestAssignableJobFinderTest {

	private long nextId = 1;

	@Test
	void postRevisionTriggersWaitOnlyForTheJobsOfTheirRevision() throws Exception {
		ProjectAnalysisProgressIndex progressIndex = new ProjectAnalysisProgressIndex(new InMemoryStore());
		AssignedJobs assignedJobs = new AssignedJobs(progressIndex);
		TriggerCache triggerCache = new TriggerCache();
		JobQueue jobQueue = new JobQueue(progressIndex, null, triggerCache, assignedJobs);
		BestAssignableJobFinder finder = new BestAssignableJobFinder(assignedJobs, jobQueue, triggerCache, null, false);
		ScheduledJob update = queue(jobQueue, JiraIssueUpdatePostAnalysisTrigger.class, 200);
		ScheduledJob vote = queue(jobQueue, GerritAnalysisResultUploadTrigger.class, 200);

		ScheduledJob revisionJob = queue(jobQueue, TestMinimizationTrigger.class, 200);
		assertFalse(isAssignable(finder, update));
		jobQueue.removeJob(revisionJob);
		assertTrue(isAssignable(finder, update) && isAssignable(finder, vote));
		ScheduledJob earlierJob = queue(jobQueue, TestMinimizationTrigger.class, 100);
		assertFalse(isAssignable(finder, vote));
		jobQueue.removeJob(earlierJob);
		queue(jobQueue, TestMinimizationTrigger.class, 300);
		assertTrue(isAssignable(finder, vote));
	}

	/** Queues a job of the trigger at the commit of branch "b" with the given timestamp. */
	private ScheduledJob queue(JobQueue jobQueue, Class<? extends PrivilegedTriggerBase> trigger, long timestamp) {
		ScheduledJob job = new ScheduledJob(nextId++, new JobDescriptor(new InternalProjectId("p"),
				new PublicProjectId("p"), trigger, new CommitDescriptor("b", timestamp), "test"));
		jobQueue.insertJob(job);
		return job;
	}

	/** Returns whether the finder counts the queued job as assignable. */
	private static boolean isAssignable(BestAssignableJobFinder finder, ScheduledJob job) throws Exception {
		List<String> trace = new ArrayList<>();
		finder.setTraceWriter(trace::add);
		finder.findBestAssignableJob();
		return trace.contains(job + " is assignable");
	}
}
