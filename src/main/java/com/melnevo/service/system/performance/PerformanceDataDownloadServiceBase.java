package com.melnevo.service.system.performance;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.run.performance.PerformanceIndexBase;
import org.solmerio.engine.index.run.scheduling.SchedulingConstants;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Base class for REST services that export raw performance data.
 */
public abstract class PerformanceDataDownloadServiceBase extends ApiBase {

	/** The field separator for data download. */
	protected static final String SEPARATOR = ";";

	/** Returns the performance indexes of all projects on this instance. */
	@SuppressWarnings("deprecation")
	protected PairList<PublicProjectId, PerformanceIndexBase> openPerformanceIndexes() throws StorageException {
		return openPerformanceIndexes(getIndexLayer());
	}

	/**
	 * Returns the performance indexes of all projects on a specific layer.
	 */
	@SuppressWarnings("deprecation")
	public static PairList<PublicProjectId, PerformanceIndexBase> openPerformanceIndexes(IndexLayer indexLayer)
			throws StorageException {
		PairList<PublicProjectId, PerformanceIndexBase> result = new PairList<>();
		// The maintenance project is always the first entry, keyed by its public name, so its rows
		// come before those of any regular project.
		result.add(SchedulingConstants.MAINTENANCE_PROJECT_PUBLIC_NAME,
				indexLayer.openPerformanceIndex(SchedulingConstants.MAINTENANCE_PROJECT_INTERNAL_ID));
		for (ProjectInfo project : indexLayer.openProjectIndex().getAllProjectInfos()) {
			// Projects that are being deleted or reanalyzed are skipped, and their performance
			// indexes are never opened.
			if (!project.isDeletingOrReanalyzing()) {
				result.add(project.getPrimaryPublicId(), indexLayer.openPerformanceIndex(project.getInternalId()));
			}
		}
		return result;
	}

}
