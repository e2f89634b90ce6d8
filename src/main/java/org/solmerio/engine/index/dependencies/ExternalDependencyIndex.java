package org.solmerio.engine.index.dependencies;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.ExternalDependencyInfo;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.PartitionedIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Index which stores information about external dependencies for files.
 */
@Index(name = "external-dependencies", options = { EStorageOption.BRANCHED, EStorageOption.COMPRESSED })
public class ExternalDependencyIndex
		extends PartitionedIndexBase<ExternalDependencyInfo>
		implements IProjectIndex {

	/** See {@link Index#name()} */
	public static final String INDEX_NAME = "external-dependencies";

	/** Constructor */
	public ExternalDependencyIndex(IStore store) {
		super(store);
	}

	/** Sets the external dependency infos for the given files in a partition. */
	public void setDependencyInfos(String partition,
			PairList<String, ExternalDependencyInfo> newDependencyInfos)
			throws StorageException {
		setValues(partition, newDependencyInfos);
	}

	/**
	 * Sets the external dependency infos for the given files.
	 * 
	 * @see #setValues(Map)
	 */
	public void setDependencyInfos(
			Map<String, Map<String, ExternalDependencyInfo>> newDependencyInfos)
			throws StorageException {
		setValues(newDependencyInfos);
	}

	/**
	 * Retrieves {@link ExternalDependencyInfo} for the given paths.
	 * 
	 * @see #getValues(String, Collection)
	 */
	public List<ExternalDependencyInfo> getDependencyInfoForFiles(
			String partition, List<String> uniformPaths)
			throws StorageException {
		return getValues(partition, uniformPaths);
	}

	/**
	 * Retrieves {@link ExternalDependencyInfo} for the given paths from all partitions
	 * 
	 * @see #getValues(Collection, Collection)
	 * 
	 * @return a map from path to the info for that path
	 */
	public ListMap<String, ExternalDependencyInfo> getAllDependenciesForFiles(
			List<String> uniformPaths)
			throws StorageException {
		// Reads from every partition the index knows; the result is keyed first by partition, then
		// by uniform path.
		Map<String, Map<String, ExternalDependencyInfo>> resultsByPartition = getValues(
				getPartitions(), uniformPaths);
		ListMap<String, ExternalDependencyInfo> result = new ListMap<>();

		// A path stored in several partitions gets one list entry per partition, so the list for a
		// path can hold more than one info.
		for (String partition : resultsByPartition.keySet()) {
			for (Map.Entry<String, ExternalDependencyInfo> pathAndResult : resultsByPartition.get(partition)
					.entrySet()) {
				result.add(pathAndResult.getKey(), pathAndResult.getValue());
			}
		}

		return result;
	}

	/** Removes the external dependency infos for the given files from a partition. */
	public void removeDependencyInfos(String partition,
			Collection<String> uniformPaths) throws StorageException {
		// Keys are built from this partition and each path, so entries for the same paths in other
		// partitions are kept.
		store.removeWithStrings(makeKeys(partition, new ArrayList<>(uniformPaths)));

	}

	/**
	 * Remove the dependency info for the given paths, including their partition.
	 * 
	 * @see #getRawKeys(Collection)
	 */
	public void removeDependencyInfos(
			Collection<PartitionAndPath> partitionAndPaths)
			throws StorageException {
		// Each PartitionAndPath yields its own raw key, so a single call can remove entries from
		// several partitions.
		store.removeWithStrings(getRawKeys(partitionAndPaths));
	}
}
