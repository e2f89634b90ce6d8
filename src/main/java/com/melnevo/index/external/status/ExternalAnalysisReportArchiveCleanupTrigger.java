package com.melnevo.index.external.status;

import org.solmerio.engine.index.core.trigger.MaintenanceTriggerBase;
import org.solmerio.engine.index.resource.ExternalAnalysisReportArchiveIndex;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * A maintenance trigger that deletes the oldest archived external analysis reports of each project whose
 * {@link ExternalAnalysisReportArchiveIndex} has grown beyond {@link #MAX_ARCHIVE_SIZE_BYTES}.
 */
public class ExternalAnalysisReportArchiveCleanupTrigger extends MaintenanceTriggerBase {

	/** The maximum size of the report archive of a project in bytes (1 GiB). */
	private static final long MAX_ARCHIVE_SIZE_BYTES = 1024L * 1024 * 1024;

	@Override
	public void execute() throws StorageException {
		for (InternalProjectId projectId : indexLayer.openProjectIndex().getAllInternalProjectIds()) {
			indexLayer.openNonHistorizedProjectIndex(ExternalAnalysisReportArchiveIndex.class, projectId)
					.reduceToSize(MAX_ARCHIVE_SIZE_BYTES);
		}
	}
}
