package org.solmerio.engine.index.run.scheduling;

import java.util.List;

import org.solmerio.engine.index.configuration.DeleteProjectTrigger;
import org.solmerio.engine.index.configuration.ReanalyzeProjectTrigger;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.repository.PreCommitUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;

/** Constants required for project scheduling */
public class SchedulingConstants {

	/** Identifier used internally for the maintenance pseudo-project. */
	private static final String MAINTENANCE_PROJECT_INTERNAL_NAME = "##maintenance##";

	/**
	 * Internal identifier of a virtual project that can be used to schedule
	 * maintenance jobs.
	 */
	public static final InternalProjectId MAINTENANCE_PROJECT_INTERNAL_ID = new InternalProjectId(
			MAINTENANCE_PROJECT_INTERNAL_NAME);

	/** External name used for the maintenance pseudo-project. */
	public static final PublicProjectId MAINTENANCE_PROJECT_PUBLIC_ID = new PublicProjectId(MAINTENANCE_PROJECT_INTERNAL_NAME);

	/** Publicly visible name of the maintenance pseudo-project. */
	public static final PublicProjectId MAINTENANCE_PROJECT_PUBLIC_NAME = new PublicProjectId("Maintenance Jobs");

	/** ProjectInfo of the maintenance pseudo-project. */
	public static final ProjectInfo MAINTENANCE_PROJECT_INFO = new ProjectInfo(MAINTENANCE_PROJECT_INTERNAL_ID,
			null, MAINTENANCE_PROJECT_PUBLIC_NAME.toString(), List.of(MAINTENANCE_PROJECT_PUBLIC_ID), null,
			MAINTENANCE_PROJECT_PUBLIC_NAME.toString(), 0);

	/** Checks if a project id belongs to the maintenance pseudo-project. */
	public static boolean isMaintenance(IProjectId projectId) {
		// Matches the public id, the display name "Maintenance Jobs" and the internal id, so any
		// of the three forms identifies the pseudo-project. A null id yields false, because equals
		// is called on the constants.
		return MAINTENANCE_PROJECT_PUBLIC_ID.equals(projectId) || MAINTENANCE_PROJECT_PUBLIC_NAME.equals(projectId)
				|| MAINTENANCE_PROJECT_INTERNAL_ID.equals(projectId);
	}

	/** Checks if the commit lies on a branch whose analysis is not shown as project progress (pre-commit branches). */
	public static boolean isOnIgnoredBranch(CommitDescriptor commit) {
		return commit != null && PreCommitUtils.isPrecommitCommit(commit);
	}

	/** Checks if a job belongs to delete or re-analysis of the index. */
	public static boolean isDeleteOrReanalyze(JobDescriptor job) {
		String triggerName = job.getTriggerName();
		// Compares fully qualified class names, so the job's trigger name must not be null.
		return triggerName.equals(DeleteProjectTrigger.class.getName())
				|| triggerName.equals(ReanalyzeProjectTrigger.class.getName());
	}

}
