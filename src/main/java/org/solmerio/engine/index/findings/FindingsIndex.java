package org.solmerio.engine.index.findings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.PartitionIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Index of the findings reported by the analyses, by partition (the analysis or upload they stem from) and uniform
 * path. Only findings whose type is in the project's {@link FindingsSchema} are stored.
 */
@Index(name = FindingsIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED },
		valueClasses = ArrayList.class)
public class FindingsIndex extends PartitionIndexBase implements IProjectIndex {

	/** Name of this index */
	public static final String INDEX_NAME = "findings";

	/** Constructor. */
	public FindingsIndex(IStore store) {
		super(store);
	}

	/**
	 * Stores the findings of the partition by uniform path, replacing the findings stored before for these paths.
	 * Findings whose type is not in the schema are left out.
	 */
	public void setFindings(String partition, PairList<String, ArrayList<IndexFinding>> findingsByPath,
			FindingsSchema findingsSchema) throws StorageException {
		PairList<String, byte[]> values = new PairList<>(findingsByPath.size());
		for (int i = 0; i < findingsByPath.size(); i++) {
			ArrayList<IndexFinding> findings = new ArrayList<>();
			for (IndexFinding finding : findingsByPath.getSecond(i)) {
				if (findingsSchema.containsFindingType(finding.getTypeId())) {
					findings.add(finding);
				}
			}
			values.add(makeKey(partition, findingsByPath.getFirst(i)), StorageUtils.serialize(findings));
		}
		store.putWithStrings(values);
	}

	/** Removes the findings of the partition for the uniform paths. */
	public void removeFindingsForPartitionsAndPaths(String partition, List<String> uniformPaths)
			throws StorageException {
		store.removeWithStrings(makeKeys(partition, uniformPaths));
	}

	/** Returns the findings of the partition by uniform path, ordered by path. */
	public PairList<String, ArrayList<IndexFinding>> getFindingsInPartition(String partition)
			throws StorageException {
		PairList<String, ArrayList<IndexFinding>> result = new PairList<>();
		for (Map.Entry<String, byte[]> entry : scan(partition + PARTITION_SEPARATOR).entrySet()) {
			result.add(parseKey(entry.getKey()).getUniformPath(), StorageUtils.deserialize(entry.getValue()));
		}
		return result;
	}

	/** Returns the findings of all partitions by uniform path, ordered by path. */
	public PairList<String, List<IndexFinding>> getAllUniformPathsAndFindings() throws StorageException {
		Map<String, List<IndexFinding>> findingsByPath = new TreeMap<>();
		for (Map.Entry<String, byte[]> entry : scan("").entrySet()) {
			PartitionAndPath partitionAndPath = parseKey(entry.getKey());
			List<IndexFinding> findings = StorageUtils.deserialize(entry.getValue());
			findingsByPath.computeIfAbsent(partitionAndPath.getUniformPath(), path -> new ArrayList<>())
					.addAll(findings);
		}
		return PairList.fromMap(findingsByPath);
	}

	/** Returns the raw values of all keys with the prefix, ordered by key. */
	private Map<String, byte[]> scan(String prefix) throws StorageException {
		Map<String, byte[]> entries = new TreeMap<>();
		store.scan(prefix, (key, value) -> {
			synchronized (entries) {
				entries.put(StringUtils.bytesToString(key), value);
			}
		});
		return entries;
	}
}
