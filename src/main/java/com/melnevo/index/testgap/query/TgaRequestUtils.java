package com.melnevo.index.testgap.query;

import java.util.Collection;
import java.util.List;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndex;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndexCache;
import org.solmerio.engine.index.shared.MelnevoIssue.MelnevoIssueId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.IMelnevoServiceInfo;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Helpers for test gap requests. */
public final class TgaRequestUtils {

	/** Creates a cache of the first and last commit of issues, loaded with those of the given issues. */
	public static RepositoryCommitIssueMappingIndexCache createAndPreloadIssueMappingCache(
			IMelnevoServiceInfo serviceInfo, List<MelnevoIssueId> issueIds) throws StorageException {
		return new RepositoryCommitIssueMappingIndexCache(serviceInfo.getProjectStorageSystem()
				.openProjectIndex(RepositoryCommitIssueMappingIndex.class, null), issueIds);
	}

	/** Opens the index of the class in each of the projects, in their order. */
	public static <T extends IProjectIndex> PairList<PublicProjectId, T> getCrossAnnotationIndexes(
			Collection<PublicProjectId> projects, Class<T> indexClass, IndexLayer indexLayer) throws StorageException {
		PairList<PublicProjectId, T> result = new PairList<>();
		for (PublicProjectId project : projects) {
			result.add(project, indexLayer.openNonHistorizedProjectIndex(indexClass, project));
		}
		return result;
	}

	/** Instances are never created; all members are static. */
	private TgaRequestUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
