package org.solmerio.engine.persistence.index;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Index that stores (serialized) values per partition and uniform path. The keys are built by
 * {@link PartitionIndexBase#makeKey(String, String)}.
 */
public abstract class PartitionedIndexBase<T extends Serializable> extends PartitionIndexBase {

	/** Constructor. */
	protected PartitionedIndexBase(IStore store) {
		super(store);
	}

	/** Returns all partitions that hold values, ordered. */
	public List<String> getPartitions() throws StorageException {
		TreeSet<String> partitions = new TreeSet<>();
		for (String key : StorageUtils.listStringKeys(store)) {
			partitions.add(parseKey(key).getPartition());
		}
		return new ArrayList<>(partitions);
	}

	/** Returns the value for the path in the partition or <code>null</code>. */
	public T getValue(String partition, String uniformPath) throws StorageException {
		return deserialize(store.getWithString(makeKey(partition, uniformPath)));
	}

	/** Returns the values for the paths in the partition, index for index (<code>null</code> if missing). */
	public List<T> getValues(String partition, Collection<String> uniformPaths) throws StorageException {
		return getValuesForKeys(makeKeys(partition, uniformPaths));
	}

	/** Returns the values for the partitions and paths, index for index (<code>null</code> if missing). */
	public List<T> getValues(Collection<PartitionAndPath> partitionsAndPaths) throws StorageException {
		return getValuesForKeys(getRawKeys(partitionsAndPaths));
	}

	/** Returns the existing values for the paths in all given partitions, by partition and path. */
	public Map<String, Map<String, T>> getValues(Collection<String> partitions, Collection<String> uniformPaths)
			throws StorageException {
		Map<String, Map<String, T>> result = new HashMap<>();
		for (String partition : partitions) {
			List<String> paths = new ArrayList<>(uniformPaths);
			List<T> values = getValues(partition, paths);
			Map<String, T> valuesByPath = new HashMap<>();
			for (int i = 0; i < paths.size(); i++) {
				if (values.get(i) != null) {
					valuesByPath.put(paths.get(i), values.get(i));
				}
			}
			if (!valuesByPath.isEmpty()) {
				result.put(partition, valuesByPath);
			}
		}
		return result;
	}

	/** Returns the values for the given keys. */
	private List<T> getValuesForKeys(List<String> keys) throws StorageException {
		List<byte[]> rawKeys = new ArrayList<>(keys.size());
		for (String key : keys) {
			rawKeys.add(StringUtils.stringToBytes(key));
		}
		List<T> values = new ArrayList<>(keys.size());
		for (byte[] rawValue : store.get(rawKeys)) {
			values.add(deserialize(rawValue));
		}
		return values;
	}

	/** Deserializes the value, keeping <code>null</code>. */
	private T deserialize(byte[] rawValue) throws StorageException {
		if (rawValue == null) {
			return null;
		}
		return StorageUtils.deserialize(rawValue);
	}

	/** Stores the values for the paths in the partition. */
	public void setValues(String partition, PairList<String, T> pathsAndValues) throws StorageException {
		PairList<byte[], byte[]> entries = new PairList<>(pathsAndValues.size());
		for (int i = 0; i < pathsAndValues.size(); i++) {
			entries.add(StringUtils.stringToBytes(makeKey(partition, pathsAndValues.getFirst(i))),
					StorageUtils.serialize(pathsAndValues.getSecond(i)));
		}
		store.put(entries);
	}

	/** Stores the values given by partition and path. */
	public void setValues(Map<String, Map<String, T>> valuesByPartition) throws StorageException {
		for (Map.Entry<String, Map<String, T>> entry : valuesByPartition.entrySet()) {
			setValues(entry.getKey(), PairList.fromMap(entry.getValue()));
		}
	}

	/** Stores the values for the partitions and paths. */
	public void setValues(PairList<PartitionAndPath, T> values) throws StorageException {
		PairList<byte[], byte[]> entries = new PairList<>(values.size());
		for (int i = 0; i < values.size(); i++) {
			PartitionAndPath partitionAndPath = values.getFirst(i);
			entries.add(
					StringUtils.stringToBytes(makeKey(partitionAndPath.getPartition(), partitionAndPath.getUniformPath())),
					StorageUtils.serialize(values.getSecond(i)));
		}
		store.put(entries);
	}

	/** Removes the values for the partitions and paths. */
	public void removeValues(Collection<PartitionAndPath> partitionsAndPaths) throws StorageException {
		List<byte[]> rawKeys = new ArrayList<>(partitionsAndPaths.size());
		for (String key : getRawKeys(partitionsAndPaths)) {
			rawKeys.add(StringUtils.stringToBytes(key));
		}
		store.remove(rawKeys);
	}
}
