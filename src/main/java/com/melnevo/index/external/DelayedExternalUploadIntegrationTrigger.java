package com.melnevo.index.external;

import com.melnevo.index.external.input.ExternalAnalysisImportSessionIndex;
import com.melnevo.index.external.input.ExternalAnalysisSessionInfo;
import com.melnevo.index.external.input.IntegrateImportedAnalysisResultsTrigger;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.trigger.OptionScheduledTriggerBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Runs at the schedule of the {@link LateExternalUploadScheduleOption} and schedules the integration of the late
 * uploads whose sessions were committed but held back.
 */
public class DelayedExternalUploadIntegrationTrigger extends OptionScheduledTriggerBase {

	@Override
	public void execute() throws StorageException {
		for (ProjectInfo project : indexLayer.openProjectIndex().getAllProjectInfos()) {
			InternalProjectId projectId = project.getInternalId();
			ExternalAnalysisImportSessionIndex sessionIndex = indexLayer
					.openNonHistorizedProjectIndex(ExternalAnalysisImportSessionIndex.class, projectId);
			for (ExternalAnalysisSessionInfo session : sessionIndex.getUnscheduledCommittedSessions()) {
				if (sessionIndex.markSessionAsScheduled(session)) {
					SchedulerCommunicator.scheduleExternalJob(indexLayer,
							new JobDescriptor(projectId, project.getPrimaryPublicId(),
									IntegrateImportedAnalysisResultsTrigger.class, session.getCommit(),
									"Delayed external analysis results were uploaded."));
				}
			}
		}
	}

	/**
	 * Returns whether no integration job is to be scheduled for the upload at the commit any more: its session was
	 * already integrated (and removed) or deleted.
	 */
	public static boolean isIntegrateTriggerAlreadyScheduled(CommitDescriptor commit, IndexLayer indexLayer,
			InternalProjectId projectId) throws StorageException {
		return indexLayer.openNonHistorizedProjectIndex(ExternalAnalysisImportSessionIndex.class, projectId)
				.getSessionInfoByCommit(commit)
				.map(session -> session.getState() == ExternalAnalysisSessionInfo.ESessionState.DELETED)
				.orElse(true);
	}
}
