/*
 * Renders a plain-text report of one project's scheduler state, for debugging stalled scheduling.
 * The GET handler delegates to the dump base class, which calls generateDump with a writer. The
 * dump prints, in order, the assigned jobs, the queued jobs, the first pre-announced commits and a
 * traced search for the next assignable job. Each section reuses objects built by the earlier
 * ones, so the steps must stay in this order.
 */
package org.solmerio.engine.service.index;

import com.melnevo.service.debug.DebugDumpServiceBase;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import java.io.PrintWriter;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.run.progress.AnalysisProgressIndexBase;
import org.solmerio.engine.index.run.scheduling.AssignedJobs;
import org.solmerio.engine.index.run.scheduling.BestAssignableJobFinder;
import org.solmerio.engine.index.run.scheduling.JobQueue;
import org.solmerio.engine.index.run.scheduling.TriggerCache;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;

/**
 * This service returns a textual representation of the scheduler status. This helps to debug when seemingly
 * no more scheduling is possible.
 */
@Path("api/projects/{project}/debug/scheduler-status")
public class DebugSchedulerStatusService extends DebugDumpServiceBase {

	/** Generates the resulting data. */
	@GET
	@Operation(summary = "Get a texttual representation of the scheduler status for a single project.", description = "Returns a textual representation of the scheduler status for a single project to " +
			"help with debugging seemingly stuck scheduling.", tags = "Debugging")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public String getSchedulerStatus() throws StorageException {
		return getDebugDumpResults();
	}

	/** {@inheritDoc} */
	@Override
	protected void generateDump(PrintWriter writer) throws StorageException {
		try {
			// open indices for project.
			InternalProjectId projectId = serviceInfo.getInternalId();
			// This one progress index backs both the assigned-jobs view and the job queue, so both
			// sections read from the same source.
			AnalysisProgressIndexBase progressIndex = getIndexLayer().openProgressIndex(projectId);

			writer.println("Assigned Jobs:");
			// Calculate the job queue
			AssignedJobs assignedJobs = new AssignedJobs(progressIndex);
			assignedJobs.getAllJobs()
					.forEach(job -> writer.println("  " + job.getTriggerName() + ": " + job.getSchedulingCommit()));
			writer.println();

			writer.println("Scheduled Jobs:");
			CommitDescriptorIndex commitDescriptorIndex = getIndexLayer().openCommitDescriptorIndex(projectId);
			TriggerCache triggerCache = new TriggerCache(projectId, getIndexLayer());
			// The queue takes the assigned jobs as input, so AssignedJobs must exist before it is
			// constructed.
			JobQueue jobQueue = new JobQueue(progressIndex, commitDescriptorIndex, triggerCache, assignedJobs);
			jobQueue.getAllJobs()
					.forEach(job -> writer.println("  " + job.getTriggerName() + ": " + job.getSchedulingCommit()));
			writer.println();

			// now we need to check for trigger that are announced
			writer.println("Pre-Announcements:");
			jobQueue.getFirstPreAnnouncedCommits().forEach(commit -> writer.println("  " + commit));
			writer.println();

			// now we try to find the next scheduled job
			writer.println("Next Scheduled Job:");
			BestAssignableJobFinder jobFinder = new BestAssignableJobFinder(assignedJobs, jobQueue, triggerCache,
					commitDescriptorIndex, false);
			// Trace messages from the finder are indented under this heading, so its reasoning
			// appears before the final result line.
			jobFinder.setTraceWriter(message -> writer.println("  " + message));
			writer.println("  Result: " + jobFinder.findBestAssignableJob());

		} catch (TriggerCompilationException e) {
			// A trigger compilation failure ends the report early. The sections already printed
			// are kept and the stack trace is appended, instead of failing the whole request.
			writer.println("\n\nFurther output failed due to exception: ");
			e.printStackTrace(writer);
		}
	}
}
