package org.solmerio.engine.index.core;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.run.scheduling.SchedulingConstants;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.cache.IndexWithCache;
import org.solmerio.engine.persistence.cache.StorageCacheBase;
import org.solmerio.engine.persistence.cache.SynchronizedCacheAccess;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.AntPatternUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Holds information about projects/tools in SolmeRio Index.
 * 
 * Internal project IDs may not be used as public project IDs and vice versa.
 */
@Index(name = ProjectIndex.INDEX_NAME)
@IndexWithCache(ProjectIndex.ProjectInfoCache.class)
public class ProjectIndex implements IGlobalIndex {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Name of this index. */
	public static final String INDEX_NAME = "projects";

	/** Cache access. */
	private final SynchronizedCacheAccess<ProjectInfoCache> projectInfoCacheAccess;

	/**
	 * Delegated implementation of the index.
	 */
	private final SerializationBasedValueIndex<ProjectInfo> delegate;

	/**
	 * Creates the index.
	 */
	public ProjectIndex(IStore store, SynchronizedCacheAccess<ProjectInfoCache> projectInfoCacheAccess) {
		// No field for the store is kept. All reads and writes go through the delegate, keyed by
		// the internal ID's string form.
		this.delegate = new SerializationBasedValueIndex<>(store);
		this.projectInfoCacheAccess = projectInfoCacheAccess;
	}

	/** Finds the project identified by the given {@link PublicProjectId} */
	private ProjectInfo findProjectForPublicId(PublicProjectId projectId) throws StorageException {
		// Goes through the cache, which leaves out projects being deleted, so such projects cannot
		// be found by public ID here.
		return projectInfoCacheAccess.getOrUpdate(cache -> cache.findProjectForId(projectId, this));
	}

	/** Stores a project. */
	public void setProject(ProjectInfo newInfo) throws StorageException {
		Preconditions.checkNotNull(newInfo);
		Preconditions.checkNotNull(newInfo.getInternalId());

		// The conflict check runs against all cached projects, including those being deleted, so a
		// public ID stays blocked until its project is removed. The project's own stored version
		// is skipped, so it can be saved again with the same public IDs.
		List<ProjectInfo> allProjectInfos = getAllProjectInfos();
		for (ProjectInfo existingInfo : allProjectInfos) {
			if (existingInfo.getInternalId().equals(newInfo.getInternalId())) {
				continue;
			}

			HashSet<PublicProjectId> sharedProjectIds = CollectionUtils.intersectionSet(existingInfo.getPublicIds(),
					newInfo.getPublicIds());
			if (!sharedProjectIds.isEmpty()) {
				throw new StorageException("Cannot save project " + newInfo.getPrimaryPublicId() + " ("
						+ newInfo.getInternalId() + "), as it uses the same public ID(s) as project "
						+ existingInfo.getPrimaryPublicId() + " ("
						+ existingInfo.getInternalId() + "). Shared public IDs: [" + StringUtils.concat(sharedProjectIds, ", ")
						+ "]");
			}
		}
		// delegate to internal API to save already resolved project
		delegate.setValue(newInfo.getInternalId().toString(), newInfo);

		// Invalidated after the write so the next cached read rebuilds from the store and sees the
		// change.
		projectInfoCacheAccess.invalidate("Project updated: " + newInfo.getInternalId());
	}

	/** Removes the project for the given id. */
	public void removeProject(InternalProjectId projectId) throws StorageException {
		delegate.removeValue(projectId.toString());

		projectInfoCacheAccess.invalidate("Project removed: " + projectId);
	}

	/** Completely empties the index. */
	public void removeAllProjects() throws StorageException {
		delegate.removeAllEntries();

		projectInfoCacheAccess.invalidate("all projects removed");
	}

	/**
	 * Resolve {@link IProjectId Project IDs} to {@link ProjectInfo ProjectInfos} or
	 * throws, if any of them cannot be resolved.
	 */
	public List<ProjectInfo> resolveProjects(List<PublicProjectId> projectIds) throws StorageException {
		return CollectionUtils.mapWithException(projectIds, this::resolveProject);
	}

	/** Fetches an {@link Optional} project for the {@link InternalProjectId} without resolving the public ids. */
	public Optional<ProjectInfo> getProjectWithoutPublicIdResolution(InternalProjectId internalProjectId)
			throws StorageException {
		return Optional.ofNullable(delegate.getValue(internalProjectId.toString()));
	}

	/** Resolve {@link IProjectId Project IDs} to {@link ProjectInfo ProjectInfos} or throws */
	public ProjectInfo resolveProject(IProjectId projectId) throws StorageException {
		Optional<ProjectInfo> projectInfo = tryResolveProject(projectId);
		if (projectInfo.isPresent()) {
			return projectInfo.get();
		}
		throw new StorageException("Project " + projectId + " cannot be resolved");
	}

	/** Tries to resolve {@link IProjectId Project ID} to {@link ProjectInfo ProjectInfos}. */
	public Optional<ProjectInfo> tryResolveProject(IProjectId projectId) throws StorageException {
		// The maintenance project is never stored, so both of its IDs short-circuit to the shared
		// constant before any lookup.
		if (projectId.equals(SchedulingConstants.MAINTENANCE_PROJECT_PUBLIC_ID)
				|| projectId.equals(SchedulingConstants.MAINTENANCE_PROJECT_INTERNAL_ID)) {
			// We don't store project infos for maintenance project and thus return the
			// dedicated instance on resolution.
			return Optional.of(SchedulingConstants.MAINTENANCE_PROJECT_INFO);
		}

		ProjectInfo projectInfo;
		// Internal IDs are read straight from the store, bypassing the cache. A project being
		// deleted therefore still resolves by internal ID but not by public ID.
		if (projectId.isInternal()) {
			projectInfo = delegate.getValue(projectId.toString());
		} else {
			projectInfo = findProjectForPublicId((PublicProjectId) projectId);
		}
		return Optional.ofNullable(projectInfo);
	}

	/** Resolves given project ID to {@link InternalProjectId} */
	public InternalProjectId resolveToInternalId(IProjectId projectId) throws StorageException {
		Optional<InternalProjectId> internalProjectId = tryResolveToInternalId(projectId);
		if (internalProjectId.isPresent()) {
			return internalProjectId.get();
		}
		throw new StorageException("Project " + projectId + " cannot be resolved");
	}

	/** Tries to resolve given project ID to {@link InternalProjectId} */
	public Optional<InternalProjectId> tryResolveToInternalId(IProjectId projectId) throws StorageException {
		CCSMAssert.isNotNull(projectId);

		// Internal IDs are returned as they are, without checking that such a project exists.
		if (projectId.isInternal()) {
			return Optional.of((InternalProjectId) projectId);
		}

		// The maintenance public ID maps to the constant internal ID without a lookup, because
		// that project is never stored.
		if (projectId.equals(SchedulingConstants.MAINTENANCE_PROJECT_PUBLIC_ID)) {
			return Optional.of(SchedulingConstants.MAINTENANCE_PROJECT_INTERNAL_ID);
		}

		ProjectInfo project = findProjectForPublicId((PublicProjectId) projectId);
		if (project != null) {
			return Optional.of(project.getInternalId());
		}
		return Optional.empty();
	}

	/**
	 * Returns the set of {@link InternalProjectId IDs} of related projects, i.e. the
	 * parent project (or the project itself if it has no parent) and all child
	 * projects of that project.
	 */
	public Set<InternalProjectId> getRelatedInternalProjectIds(InternalProjectId internalId) throws StorageException {
		Set<InternalProjectId> relatedProjectIds = new HashSet<InternalProjectId>();

		Optional<ProjectInfo> projectInfo = getProjectWithoutPublicIdResolution(internalId);

		// An unknown ID yields an empty set rather than an exception; the error is only logged.
		if (projectInfo.isEmpty()) {
			LOGGER.error("Requested related projects for non-existing project ID " + internalId
					+ ". Falling back to no related projects.");
			return relatedProjectIds;
		}
		Optional<InternalProjectId> parentProjectId = projectInfo.get().getParentProjectId();

		// Only one level up is followed, so a parent's own parent is ignored. Example: C with
		// parent P, where P has children C and D, gives {P, C, D}; asking for P gives the same
		// set.
		InternalProjectId potentialParentProjectId = parentProjectId.orElseGet(projectInfo.get()::getInternalId);

		relatedProjectIds.add(potentialParentProjectId);

		relatedProjectIds.addAll(getChildProjects(potentialParentProjectId));
		return relatedProjectIds;
	}

	/** Returns a list of all child projects of the given parent project. */
	private List<InternalProjectId> getChildProjects(InternalProjectId internalParentId) throws StorageException {
		List<InternalProjectId> childProjectIds = new ArrayList<>();

		// Linear scan over all cached projects on every call.
		for (ProjectInfo projectInfo : getAllProjectInfos()) {
			if (projectInfo.getParentProjectId().isPresent()) {
				InternalProjectId childsParentId = projectInfo.getParentProjectId().get();
				if (childsParentId.equals(internalParentId)) {
					childProjectIds.add(projectInfo.getInternalId());
				}
			}
		}

		return childProjectIds;
	}

	/**
	 * Returns all {@link ProjectInfo ProjectInfos} from the cache.
	 */
	public List<ProjectInfo> getAllProjectInfos() throws StorageException {
		return projectInfoCacheAccess.getOrUpdate(cache -> cache.getAllProjectInfos(this));
	}

	/** Returns the internal IDs of all projects. */
	public List<InternalProjectId> getAllInternalProjectIds() throws StorageException {
		return CollectionUtils.map(getAllProjectInfos(),
				ProjectInfo::getInternalId);
	}

	/** Returns the primary IDs of all projects. */
	public List<PublicProjectId> getAllPrimaryPublicProjectIds() throws StorageException {
		return CollectionUtils.map(getAllProjectInfos(),
				ProjectInfo::getPrimaryPublicId);
	}

	/** Internal implementation without caching. See {@link #getAllProjectInfos()}. */
	private PairList<String, ProjectInfo> getAllEntriesInternal() throws StorageException {
		return delegate.getAllEntries();
	}

	/**
	 * Returns the current name of the given project. If the name is not set, returns the ID.
	 */
	public String findProjectName(IProjectId projectId) throws StorageException {
		Optional<ProjectInfo> projectInfo = tryResolveProject(projectId);
		// Falls back to the given ID's string form both when the project cannot be resolved and
		// when it has no name.
		if (projectInfo.isPresent() && projectInfo.get().getName() != null) {
			return projectInfo.get().getName();
		}
		return projectId.toString();
	}

	/**
	 * Resolves the given ant patterns against all currently existing projects. All
	 * projects with a public ID matching at least one of the patterns will be
	 * selected and their primary public IDs are returned.
	 */
	public Set<PublicProjectId> resolvePatterns(List<String> crossAnnotationProjects) throws StorageException {
		Set<PublicProjectId> matchingProjectIds = new HashSet<>();

		// uncached retrieval of all stored projects
		List<ProjectInfo> allProjectInfos = getAllEntriesInternal().extractSecondList();

		// convert now to avoid processing for each project
		List<Pattern> projectPatterns = CollectionUtils.map(crossAnnotationProjects,
				(String projectAntString) -> AntPatternUtils.convertPattern(projectAntString, true));

		// The store is read directly here, so projects being deleted are matched too. A project
		// matching through any of its public IDs contributes its primary public ID, and the set
		// removes duplicates across patterns.
		for (Pattern projectIdPattern : projectPatterns) {
			matchingProjectIds.addAll(CollectionUtils.filterAndMap(allProjectInfos,
					(ProjectInfo projectInfo) -> matchesPublicId(projectInfo, projectIdPattern),
					ProjectInfo::getPrimaryPublicId));
		}

		return matchingProjectIds;
	}

	/** Helper that checks if a patterns matches one of the project's public IDs. */
	private static boolean matchesPublicId(ProjectInfo projectInfo, Pattern publicIdPattern) {
		return projectInfo.getPublicIds().stream()
				.anyMatch(projectKey -> publicIdPattern.matcher(projectKey.toString()).matches());
	}

	/** Caches information about projects in SolmeRio Index. */
	public static class ProjectInfoCache extends StorageCacheBase {

		/**
		 * Maps the {@link PublicProjectId PublicProjectIds} of all projects that are
		 * not being deleted to their {@link ProjectInfo ProjectInfos}.
		 */
		private Map<IProjectId, ProjectInfo> projectInfosByPublicId = null;

		/** Holds all {@link ProjectInfo ProjectInfos} in a fixed order. */
		private List<ProjectInfo> allProjectInfos = null;

		/**
		 * Get the {@link ProjectInfo} of the given {@link IProjectId} or null if the ID
		 * was not found.
		 */
		private ProjectInfo findProjectForId(IProjectId projectId, ProjectIndex projectIndex) throws StorageException {
			// Looks up the public-ID map, which holds no entries for projects being deleted.
			ensureCacheIsValid(projectIndex);
			return projectInfosByPublicId.get(projectId);
		}

		/**
		 * Get a list of all {@link ProjectInfo ProjectInfos} in a fixed order.
		 */
		private List<ProjectInfo> getAllProjectInfos(ProjectIndex projectIndex) throws StorageException {
			ensureCacheIsValid(projectIndex);
			return allProjectInfos;
		}

		/**
		 * Invalidates the cached data in a thread-safe way.
		 */
		public synchronized void invalidateThreadSafe() {
			// Clearing both fields forces the next access to rebuild.
			projectInfosByPublicId = null;
			allProjectInfos = null;
		}

		/** Rebuilds the cached data from the index if it was invalidated. */
		private void ensureCacheIsValid(ProjectIndex projectIndex) throws StorageException {
			// Rebuilding happens lazily, only when either field was cleared; both are set together
			// below.
			if (projectInfosByPublicId != null && allProjectInfos != null) {
				return;
			}
			projectInfosByPublicId = new HashMap<>();

			// Sorted so that every rebuild yields the same order. Projects being deleted stay in
			// this list even though they are left out of the map.
			allProjectInfos = CollectionUtils.sort(projectIndex.getAllEntriesInternal().extractSecondList());

			for (ProjectInfo project : allProjectInfos) {
				List<PublicProjectId> publicIds = project.getPublicIds();
				if (project.isDeleting()) {
					continue;
				}
				for (PublicProjectId publicId : publicIds) {
					// Each public ID maps to one project. setProject rejects public IDs shared
					// between projects, so later puts should not overwrite earlier ones.
					projectInfosByPublicId.put(publicId, project);
				}
			}
		}
	}
}
