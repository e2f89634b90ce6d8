package com.melnevo.index.external;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.PartitionIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Historized index of the integrated external analysis results. The data of each uniform path is kept per partition,
 * so an upload replaces the data of its partition only.
 */
@Index(name = ExternalAnalysisResultIndex.INDEX_NAME, options = EStorageOption.BRANCHED, valueClasses = {
		ExternalAnalysisCommitInfo.class, ExternalAnalysisImportInfos.class })
public class ExternalAnalysisResultIndex extends ExternalUploadIndexBase implements IProjectIndex {

	/** Name of this index. */
	public static final String INDEX_NAME = "external-analysis-results";

	/** Constructor. */
	public ExternalAnalysisResultIndex(IStore store) {
		super(store);
	}

	/**
	 * Stores the results of an upload of the partition at the current commit, replacing the partition's earlier
	 * results, and records the commit info. Returns the delta of the uniform paths.
	 */
	public KeyDelta storeResults(CommitDescriptor commit, String partition, String message,
			Map<String, ExternalAnalysisImportInfos> resultsByPath) throws StorageException {
		List<String> removedPaths = new ArrayList<>();
		for (String removedKey : removePartition(partition)) {
			String uniformPath = PartitionIndexBase.parseKey(removedKey).getUniformPath();
			if (!resultsByPath.containsKey(uniformPath)) {
				removedPaths.add(uniformPath);
			}
		}
		PairList<String, byte[]> entries = new PairList<>();
		for (Map.Entry<String, ExternalAnalysisImportInfos> entry : resultsByPath.entrySet()) {
			entries.add(PartitionIndexBase.makeKey(partition, entry.getKey()), StorageUtils.serialize(entry.getValue()));
		}
		store.putWithStrings(entries);
		KeyDelta delta = KeyDelta.fromStrings(resultsByPath.keySet(), removedPaths);
		setCommitInfo(new ExternalAnalysisCommitInfo(commit, partition, message, delta));
		return delta;
	}

	/** Returns the results of the partition for the uniform path or <code>null</code>. */
	public ExternalAnalysisImportInfos getResults(String partition, String uniformPath) throws StorageException {
		return StorageUtils.deserialize(store.getWithString(PartitionIndexBase.makeKey(partition, uniformPath)));
	}

	/** Returns the results of the partition, one per uniform path. */
	public List<ExternalAnalysisImportInfos> getResultsOfPartition(String partition) throws StorageException {
		List<ExternalAnalysisImportInfos> results = new ArrayList<>();
		for (String key : getKeysOfPartition(partition)) {
			results.add(StorageUtils.deserialize(store.getWithString(key)));
		}
		return results;
	}

	/** Removes all results of the partition at the current commit and returns the removed keys. */
	public List<String> removePartition(String partition) throws StorageException {
		List<String> keys = getKeysOfPartition(partition);
		store.removeWithStrings(keys);
		return keys;
	}

	/** Returns the keys of the results of the partition. */
	private List<String> getKeysOfPartition(String partition) throws StorageException {
		List<String> keys = new ArrayList<>();
		for (String key : StorageUtils.listStringKeys(store)) {
			if (!isCommitInfoKey(key) && key.startsWith(partition + PartitionIndexBase.PARTITION_SEPARATOR)) {
				keys.add(key);
			}
		}
		return keys;
	}
}
