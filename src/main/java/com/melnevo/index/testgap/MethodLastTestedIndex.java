package com.melnevo.index.testgap;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * The latest test execution of each method, per coverage partition. Keys are the partition and the uniform path of a
 * file, the values the test infos of the methods of that file.
 */
@Index(name = MethodLastTestedIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class MethodLastTestedIndex extends SerializationBasedValueIndex<ArrayList<AssociatedMethodTestInfo>>
		implements IProjectIndex {

	/** Name of the index. */
	public static final String INDEX_NAME = "method-last-tested";

	/** Separates the partition from the uniform path in a key. */
	private static final String KEY_SEPARATOR = "\0";

	/** Constructor. */
	public MethodLastTestedIndex(IStore store) {
		super(store);
	}

	/** Returns the key of the partition and the uniform path. */
	public static String makeKey(String partition, String uniformPath) {
		return partition + KEY_SEPARATOR + uniformPath;
	}

	/** Returns the partitions with test infos, in key order. */
	public List<String> getPartitions() throws StorageException {
		Set<String> partitions = new LinkedHashSet<>();
		for (String key : getAllKeys()) {
			partitions.add(key.substring(0, key.indexOf(KEY_SEPARATOR)));
		}
		return new ArrayList<>(partitions);
	}

	/**
	 * Returns the test infos of the methods of the file in the partitions. Partitions without an upload in the given
	 * map of the latest upload per partition, and infos newer than that upload, are left out.
	 */
	public List<AssociatedMethodTestInfo> getTestInfosForPartitionsAndExactPath(List<String> partitions,
			String uniformPath, Map<String, CommitDescriptor> latestCommitByPartition) throws StorageException {
		List<AssociatedMethodTestInfo> result = new ArrayList<>();
		for (String partition : partitions) {
			CommitDescriptor latestCommit = latestCommitByPartition.get(partition);
			if (latestCommit == null) {
				continue;
			}
			List<AssociatedMethodTestInfo> infos = getValue(makeKey(partition, uniformPath));
			if (infos == null) {
				continue;
			}
			for (AssociatedMethodTestInfo info : infos) {
				if (info.getTimestamp() <= latestCommit.getTimestamp()) {
					result.add(info);
				}
			}
		}
		return result;
	}
}
