package org.solmerio.engine.persistence.index;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.persistence.store.IStore;

/**
 * Base class for indexes whose string keys consist of a partition and a uniform path, joined by
 * {@link #PARTITION_SEPARATOR}.
 */
public abstract class PartitionIndexBase extends IndexBase {

	/** Separates the partition from the uniform path in a key. */
	public static final String PARTITION_SEPARATOR = "\u0000";

	/** Constructor. */
	protected PartitionIndexBase(IStore store) {
		super(store);
	}

	/** Returns the key for the partition and path. */
	public static String makeKey(String partition, String uniformPath) {
		return partition + PARTITION_SEPARATOR + uniformPath;
	}

	/** Returns the keys for the paths in the partition. */
	public static List<String> makeKeys(String partition, Collection<String> uniformPaths) {
		List<String> keys = new ArrayList<>(uniformPaths.size());
		for (String uniformPath : uniformPaths) {
			keys.add(makeKey(partition, uniformPath));
		}
		return keys;
	}

	/** Returns the keys for the partitions and paths. */
	public static List<String> getRawKeys(Collection<PartitionAndPath> partitionsAndPaths) {
		List<String> keys = new ArrayList<>(partitionsAndPaths.size());
		for (PartitionAndPath partitionAndPath : partitionsAndPaths) {
			keys.add(makeKey(partitionAndPath.getPartition(), partitionAndPath.getUniformPath()));
		}
		return keys;
	}

	/** Splits a key into partition and path. */
	public static PartitionAndPath parseKey(String key) {
		int separatorIndex = key.indexOf(PARTITION_SEPARATOR);
		return new PartitionAndPath(key.substring(0, separatorIndex),
				key.substring(separatorIndex + PARTITION_SEPARATOR.length()));
	}

	/** Returns the uniform paths of the given keys. */
	public static List<String> getUniformPaths(Collection<String> keys) {
		List<String> uniformPaths = new ArrayList<>(keys.size());
		for (String key : keys) {
			uniformPaths.add(parseKey(key).getUniformPath());
		}
		return uniformPaths;
	}
}
