package org.solmerio.engine.index.resource.metrics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ProjectIndexWithDynamicNameBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * The core index that stores metric values. It does not contain any metric
 * schema information.
 * 
 * <p>
 * Keys consist of the abbreviated partition followed by the abbreviated
 * uniform path. The values themselves are stored as an {@link Object} in a
 * compact serialized format using {@link StorageUtils}.
 * </p>  
 */
@Index(name = "(dynamic)", options = { EStorageOption.BRANCHED, EStorageOption.ABBREVIATE_STRINGS }, valueClasses = {
		Object.class, byte[].class })
public class MetricsIndex extends ProjectIndexWithDynamicNameBase {

	/** Name of this index. */
	public static final String INDEX_NAME = "metrics";

	/** Constructor. */
	public MetricsIndex(IStore store) {
		super(store);
	}

	/**
	 * Retrieves the metric values corresponding to the provided partition/uniform path pairs. Note that
	 * values may be missing and thus are {@code null} in the result list. Use
	 * {@link #buildPartitionAndPathList(List, List)} to create the arguments from two lists.
	 */
	public List<Object> getMetricValues(PairList<String, String> partitionsAndPaths) throws StorageException {
		// Result size and order follow the input pairs, because createRawKeys builds exactly one
		// key per pair in the same order.
		List<Object> result = new ArrayList<>();
		for (byte[] value : getRawMetricValues(partitionsAndPaths)) {
			result.add(StorageUtils.deserializeCompactObject(value));
		}
		return result;
	}

	/** Same as {@link #getMetricValues(PairList)} but returns the raw byte array. */
	public List<byte[]> getRawMetricValues(PairList<String, String> partitionsAndPaths) throws StorageException {
		return store.get(createRawKeys(partitionsAndPaths));
	}

	/** Creates the raw keys for the partitions and uniform paths. */
	private List<byte[]> createRawKeys(PairList<String, String> partitionsAndPaths) throws StorageException {
		List<byte[]> keys = new ArrayList<>();
		// Partitions and paths share one abbreviation map, built in a single call over all
		// distinct strings rather than one lookup per key.
		Map<String, Integer> abbreviationMap = buildAbbreviationMap(partitionsAndPaths.extractFirstList(),
				partitionsAndPaths.extractSecondList());
		for (int i = 0; i < partitionsAndPaths.size(); i++) {
			// Key i belongs to pair i, so the values returned by the store line up with the input
			// by index.
			keys.add(createRawKey(abbreviationMap.get(partitionsAndPaths.getFirst(i)),
					abbreviationMap.get(partitionsAndPaths.getSecond(i))));
		}
		return keys;
	}

	/** Creates a list of combinations of partitions and uniform paths. */
	public static PairList<String, String> buildPartitionAndPathList(List<String> partitions, List<String> paths) {
		// Partition-major order. Partitions [a, b] and paths [x, y] give (a,x), (a,y), (b,x),
		// (b,y). An empty list on either side yields no pairs.
		PairList<String, String> partitionAndPaths = new PairList<>();
		for (String partition : partitions) {
			for (String file : paths) {
				partitionAndPaths.add(partition, file);
			}
		}
		return partitionAndPaths;
	}

	/** Retrieve a single metric */
	public Object getMetricValue(String partition, String uniformPath) throws StorageException {
		PairList<String, String> partitionsAndPaths = new PairList<>();
		partitionsAndPaths.add(partition, uniformPath);
		// The list holds exactly one key, so index 0 always exists. Its value is null if nothing
		// is stored.
		return getMetricValues(partitionsAndPaths).get(0);
	}

	/** {@link #removeEntries(Collection, Collection)} for a single partition. */
	public void removeEntries(Collection<String> uniformPaths, String... partition) throws StorageException {
		// The varargs may name any number of partitions. Each is crossed with all paths, and zero
		// partitions removes nothing.
		removeEntries(uniformPaths, Arrays.asList(partition));
	}

	/**
	 * {@link #removeEntries(Collection, Collection)} for UniformPaths instead
	 * of string representations. Equivalent to creating a list of strings and
	 * calling
	 * {@link #removeEntries(Collection, Collection)}.
	 */
	public void removeEntriesForUniformPaths(Collection<UniformPath> uniformPaths, String... partition)
			throws StorageException {
		removeEntries(CollectionUtils.map(uniformPaths, UniformPath::toString), Arrays.asList(partition));
	}

	/**
	 * Removes the cross product of the provided uniform paths and partitions
	 * from the index.
	 */
	public void removeEntries(Collection<String> uniformPaths, Collection<String> partitions) throws StorageException {
		// Keys are built for every combination, including pairs that were never stored.
		List<byte[]> keysToDelete = createRawKeys(uniformPaths, partitions);
		store.remove(keysToDelete);
	}

	/** Creates the cross product of partitions and uniformPaths as raw bytes. */
	public List<byte[]> createRawKeys(Collection<String> uniformPaths, Collection<String> partitions)
			throws StorageException {
		List<byte[]> keys = new ArrayList<>();
		Map<String, Integer> abbreviationMap = buildAbbreviationMap(uniformPaths, partitions);
		// Same partition-major order as buildPartitionAndPathList.
		for (String partition : partitions) {
			for (String uniformPath : uniformPaths) {
				keys.add(createRawKey(abbreviationMap.get(partition), abbreviationMap.get(uniformPath)));
			}
		}
		return keys;
	}

	/** Builds an abbreviation map for all provided sets of strings. */
	@SafeVarargs
	private Map<String, Integer> buildAbbreviationMap(Collection<String> keyStrings, Collection<String>... moreKeys)
			throws StorageException {
		// The union set removes duplicates, so each distinct string is abbreviated once even if it
		// appears in several collections.
		return store.getAbbreviator().buildAbbreviationMap(CollectionUtils.unionSet(keyStrings, moreKeys));
	}

	/**
	 * Creates a key in a raw format, which allows efficient retrieval of a
	 * metric value for the given uniform path in the given partition.
	 */
	public byte[] createRawKey(String partition, String uniformPath) throws StorageException {
		return createRawKey(store.getAbbreviator().abbreviate(partition), store.getAbbreviator().abbreviate(uniformPath));
	}

	/** {@link #createRawKey(String, String)} for integer arguments. */
	private static byte[] createRawKey(int abbreviatedPartition, int abbreviatedUniformPath) {
		// Layout is a 4-byte partition abbreviation followed by a 4-byte path abbreviation, 8
		// bytes in all. The readers at offsets 0 and 4 depend on this.
		return ByteArrayUtils.concat(ByteArrayUtils.intToByteArray(abbreviatedPartition),
				ByteArrayUtils.intToByteArray(abbreviatedUniformPath));
	}

	/**
	 * Sets metric values on basis of the provided values and paths in
	 * {@link PairList}.
	 */
	public <T extends Serializable> void setMetricValues(PairList<String, T> values, String partition)
			throws StorageException {
		setMetricValues(Collections.singletonList(values), Collections.singletonList(partition));
	}

	/**
	 * {@link #setMetricValues(PairList, String)} with {@link UniformPath}
	 * arguments.
	 */
	public <T extends Serializable> void setValuesForUniformPaths(PairList<UniformPath, T> values, String partition)
			throws StorageException {
		setValuesForUniformPaths(Collections.singletonList(values), Collections.singletonList(partition));
	}

	/**
	 * {@link #setMetricValues(List, List)} with {@link UniformPath} arguments.
	 */
	private <T extends Serializable> void setValuesForUniformPaths(List<PairList<UniformPath, T>> allValues,
			List<String> partitions) throws StorageException {
		setMetricValues(CollectionUtils.map(allValues, UniformPathCompatibilityUtil::convertPairList), partitions);
	}

	/**
	 * Sets metric values on basis of the provided values and paths for
	 * multiple partition using {@link PairList}.
	 */
	public <T extends Serializable> void setMetricValues(List<PairList<String, T>> allValues, List<String> partitions)
			throws StorageException {
		// The lists pair by position: allValues.get(i) is written under partitions.get(i).
		CCSMAssert.isTrue(allValues.size() == partitions.size(), "Values and partitions must have same length.");

		PairList<byte[], byte[]> valuesToWrite = new PairList<byte[], byte[]>();
		for (int i = 0; i < allValues.size(); i++) {
			String partition = partitions.get(i);
			PairList<String, T> values = allValues.get(i);
			// Rebuilt per partition from all partitions plus this partition's paths.
			Map<String, Integer> abbreviationMap = buildAbbreviationMap(partitions, values.extractFirstList());
			for (int j = 0; j < values.size(); j++) {
				valuesToWrite.add(createRawKey(abbreviationMap.get(partition), abbreviationMap.get(values.getFirst(j))),
						StorageUtils.serializeCompactObject(values.getSecond(j)));
			}
		}
		// One put for all partitions. Nothing is written if abbreviation or serialization throws
		// earlier in the loop.
		store.put(valuesToWrite);
	}

	/** Converts keys to map partitions to uniform paths. */
	public ListMap<String, String> rawIndexKeysToPartitionToUniformMap(List<byte[]> indexKeys) throws StorageException {
		ListMap<String, String> result = new ListMap<String, String>();

		// Each raw key holds the partition at offset 0 and the uniform path at offset 4
		List<Integer> allKeysAsInts = new ArrayList<>();
		indexKeys.forEach(key -> {
			allKeysAsInts.add(ByteArrayUtils.getIntFromByteArray(key, 0));
			allKeysAsInts.add(ByteArrayUtils.getIntFromByteArray(key, 4));
		});

		// The set removes duplicates, so each distinct int is resolved once.
		Map<Integer, String> unabbreviationMap = store.getAbbreviator()
				.buildUnabbreviationMap(new HashSet<>(allKeysAsInts));

		// The loop below reads positions i and i + 1 and relies on the list holding two ints per
		// key.
		CCSMAssert.isTrue(2 * indexKeys.size() == allKeysAsInts.size(),
				"Expected two integer keys for every raw index key");
		for (int i = 0; i < allKeysAsInts.size(); i += 2) {
			// Even positions hold partitions and odd positions hold paths. Keys sharing a
			// partition collect their paths in one list.
			result.add(unabbreviationMap.get(allKeysAsInts.get(i)), unabbreviationMap.get(allKeysAsInts.get(i + 1)));
		}

		return result;
	}

	/**
	 * Sets the raw metric values. This overwrites any existing metric values
	 * for the given keys.
	 */
	public void setRawMetricValues(PairList<byte[], byte[]> keyValueMapping) throws StorageException {
		// An empty mapping skips the store call entirely.
		if (keyValueMapping.size() > 0) {
			store.put(keyValueMapping);
		}
	}

	/** Returns list of uniform paths corresponding to the given raw keys */
	public List<String> rawIndexKeysToUniformPaths(List<byte[]> addedOrChangedRawKeys)
			throws StorageException {
		List<String> uniformPaths = new ArrayList<>();

		// Only the path half at offset 4 is read. A path present in two partitions appears twice,
		// and the result keeps the size and order of the input keys.
		List<Integer> pathKeysAsInts = CollectionUtils.map(addedOrChangedRawKeys,
				key -> ByteArrayUtils.getIntFromByteArray(key, 4));

		Map<Integer, String> unabbreviationMap = store.getAbbreviator()
				.buildUnabbreviationMap(new HashSet<>(pathKeysAsInts));

		for (int abbreviatedPath : pathKeysAsInts) {
			uniformPaths.add(unabbreviationMap.get(abbreviatedPath));
		}

		return uniformPaths;
	}
}
