/*
 * Maps a uniform path's type to a strategy that answers container and resource-type questions from
 * one named container index. Every strategy is the same private class and differs only in the
 * index name. A null name makes it report no containers and unknown types. Single-path lookups go
 * through the batch lookup, and type lookups build on container lookups, so every answer comes
 * down to reads of that one index.
 */
package org.solmerio.engine.service.resource.resolution_strategy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.resource.ContainerIndex;
import org.solmerio.engine.index.resource.utils.EResourceType;
import org.solmerio.engine.index.shared.ContainerInfo;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Chooses the {@link IResourceResolutionStrategy} for the type of a uniform path. Each kind of path has its own
 * {@link ContainerIndex}: code and architectures "dir", non-code "process-dir", test executions "test-execution-dir".
 * Paths of other kinds hold no containers.
 */
public class ResourceResolutionStrategyFactory {

	/** Returns the strategy for the path. */
	public static IResourceResolutionStrategy getStrategy(UniformPath uniformPath,
			ProjectStorageSystem projectStorageSystem) {
		UniformPath.EType type = uniformPath.getType();
		// A path without a type is treated as code and so reads the "dir" index.
		if (type == null) {
			type = UniformPath.EType.CODE;
		}
		switch (type) {
		case CODE:
		case ARCHITECTURE:
			return new ContainerIndexResolutionStrategy("dir", projectStorageSystem);
		case NON_CODE:
			return new ContainerIndexResolutionStrategy("process-dir", projectStorageSystem);
		case TEST_EXECUTION:
			return new ContainerIndexResolutionStrategy("test-execution-dir", projectStorageSystem);
		default:
			// Any other type gets a strategy without an index, whose lookups return null, UNKNOWN
			// or an empty map.
			return new ContainerIndexResolutionStrategy(null, projectStorageSystem);
		}
	}

	/** Resolves resources through the container index of the given name (none if <code>null</code>). */
	private static class ContainerIndexResolutionStrategy implements IResourceResolutionStrategy {

		/** The name of the container index or <code>null</code>. */
		private final @Nullable String containerIndexName;

		/** The storage system of the project. */
		private final ProjectStorageSystem projectStorageSystem;

		/** Constructor. */
		private ContainerIndexResolutionStrategy(@Nullable String containerIndexName,
				ProjectStorageSystem projectStorageSystem) {
			this.containerIndexName = containerIndexName;
			this.projectStorageSystem = projectStorageSystem;
		}

		@Override
		public @Nullable ContainerInfo getContainerInfoForPath(UniformPath uniformPath,
				HistoryAccessOption historyAccessOption) throws StorageException {
			// The batch result has one entry per input path, in the same order, so index 0 is this
			// path's container or null.
			return getContainerInfosForPaths(List.of(uniformPath), historyAccessOption).get(0);
		}

		@Override
		public List<ContainerInfo> getContainerInfosForPaths(List<UniformPath> uniformPaths,
				HistoryAccessOption historyAccessOption) throws StorageException {
			List<ContainerInfo> result = new ArrayList<>();
			if (containerIndexName == null) {
				// Keeps the result aligned with the input: one null per path, and an empty list
				// for empty input.
				uniformPaths.forEach(path -> result.add(null));
				return result;
			}
			// The index is opened once for the whole batch, and each path is looked up by its
			// string form.
			ContainerIndex index = projectStorageSystem.openProjectIndex(ContainerIndex.class, containerIndexName,
					historyAccessOption);
			for (UniformPath uniformPath : uniformPaths) {
				result.add(index.getValue(uniformPath.toString()));
			}
			return result;
		}

		@Override
		public EResourceType getResourceTypeForPath(UniformPath uniformPath, HistoryAccessOption historyAccessOption)
				throws StorageException {
			if (getContainerInfoForPath(uniformPath, historyAccessOption) != null) {
				return EResourceType.CONTAINER;
			}
			// The root has no parent to look in, and without an index the parent lookup could only
			// return null.
			if (uniformPath.isRoot() || containerIndexName == null) {
				return EResourceType.UNKNOWN;
			}
			// A path that is no container needs two lookups: first itself, then its parent, whose
			// child map gives its type.
			ContainerInfo parent = getContainerInfoForPath(uniformPath.getParent(), historyAccessOption);
			if (parent == null) {
				return EResourceType.UNKNOWN;
			}
			// containers key their children by name
			return parent.getChildrenWithResourceType().getOrDefault(uniformPath.getLastSegment(),
					EResourceType.UNKNOWN);
		}

		@Override
		public Map<String, EResourceType> getResourceChildTypesForPath(UniformPath uniformPath,
				boolean useDeepestPath, HistoryAccessOption historyAccessOption) throws StorageException {
			Map<String, EResourceType> result = new HashMap<>();
			ContainerInfo container = getContainerInfoForPath(uniformPath, historyAccessOption);
			if (container == null) {
				return result;
			}
			for (Map.Entry<String, EResourceType> child : container.getChildrenWithResourceType().entrySet()) {
				EResourceType type = child.getValue();
				// Only container children are resolved further; other children keep the type
				// stored in the parent.
				if (useDeepestPath && type == EResourceType.CONTAINER) {
					type = getDeepestPathType(uniformPath.addSuffix(child.getKey()), historyAccessOption);
				}
				result.put(child.getKey(), type);
			}
			return result;
		}

		/** Returns the type of the deepest relative path with more than one child below the container. */
		private EResourceType getDeepestPathType(UniformPath path, HistoryAccessOption historyAccessOption)
				throws StorageException {
			ContainerInfo container = getContainerInfoForPath(path, historyAccessOption);
			// When the child is missing or reports no such relative path, there is no deeper level
			// to jump to, so the child stays CONTAINER.
			if (container == null || StringUtils.isEmpty(container.getDeepestRelativePathWithMoreThanOneChild())) {
				return EResourceType.CONTAINER;
			}
			// This is a single jump: a child a whose deepest relative path is b/c gets the type
			// resolved for a extended by b/c. That type may itself be CONTAINER or UNKNOWN.
			return getResourceTypeForPath(path.addSuffix(container.getDeepestRelativePathWithMoreThanOneChild()),
					historyAccessOption);
		}
	}
}
