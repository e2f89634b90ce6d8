package org.solmerio.engine.service.resource.resolution_strategy;

import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.resource.utils.EResourceType;
import org.solmerio.engine.index.shared.ContainerInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Resolves the resources (files and containers) of one kind of uniform path. Obtained from
 * {@link ResourceResolutionStrategyFactory}.
 */
public interface IResourceResolutionStrategy {

	/** Returns the container at the path or <code>null</code> if the path is no container. */
	@Nullable
	ContainerInfo getContainerInfoForPath(UniformPath uniformPath, HistoryAccessOption historyAccessOption)
			throws StorageException;

	/** Returns the containers at the paths, index for index (<code>null</code> for paths that are no container). */
	List<ContainerInfo> getContainerInfosForPaths(List<UniformPath> uniformPaths,
			HistoryAccessOption historyAccessOption) throws StorageException;

	/** Returns the type of the resource at the path. */
	EResourceType getResourceTypeForPath(UniformPath uniformPath, HistoryAccessOption historyAccessOption)
			throws StorageException;

	/**
	 * Returns the types of the children of the container at the path, by child path (empty if the path is no
	 * container). With <code>useDeepestPath</code>, a child container is given the type of its deepest relative path
	 * with more than one child.
	 */
	Map<String, EResourceType> getResourceChildTypesForPath(UniformPath uniformPath, boolean useDeepestPath,
			HistoryAccessOption historyAccessOption) throws StorageException;
}
