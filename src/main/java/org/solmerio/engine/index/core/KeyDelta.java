package org.solmerio.engine.index.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.store.util.StorageKey;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * This class is for storing key deltas, i.e. a set of changes to a key-value store, only reporting the keys
 * but not the associated values.
 */
@IndexValueClass(containedInBackup = true)
public class KeyDelta implements Serializable {

	/** Empty delta */
	public static final KeyDelta EMPTY = new KeyDelta();

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Keys of paths that were changed or added. */
	private final List<StorageKey> addedOrChanged = new ArrayList<>();

	/** Keys of paths that were deleted. */
	private final List<StorageKey> deleted = new ArrayList<>();

	/** Constructor for an empty delta. */
	private KeyDelta() {
		// empty
	}

	/**
	 * Constructor
	 * 
	 * @param addedOrChanged
	 *            added/changed keys
	 * @param deleted
	 *            deleted keys
	 */
	public KeyDelta(Collection<StorageKey> addedOrChanged, Collection<StorageKey> deleted) {
		// The arguments are copied, so later changes to the caller's collections do not affect
		// this delta. Duplicate keys are kept.
		this.addedOrChanged.addAll(addedOrChanged);
		this.deleted.addAll(deleted);
	}

	/** Returns the added or changed keys */
	public UnmodifiableList<StorageKey> getAddedOrChangedKeys() {
		return CollectionUtils.asUnmodifiable(addedOrChanged);
	}

	/** Returns the added or changed keys as byte arrays */
	public List<byte[]> getAddedOrChangedKeysAsBytes() {
		return CollectionUtils.map(addedOrChanged, StorageKey::getKey);
	}

	/** Returns the added or changed keys as strings */
	public List<String> getAddedOrChangedKeysAsStrings() {
		return asStrings(addedOrChanged);
	}

	/** Returns the deleted keys */
	public UnmodifiableList<StorageKey> getDeletedKeys() {
		return CollectionUtils.asUnmodifiable(deleted);
	}

	/** Returns the deleted keys as byte arrays */
	public List<byte[]> getDeletedKeysAsBytes() {
		return CollectionUtils.map(deleted, StorageKey::getKey);
	}

	/** Returns the deleted keys as strings */
	public List<String> getDeletedKeysAsStrings() {
		return asStrings(deleted);
	}

	/** Returns all the keys (added/changed or deleted) as strings */
	public List<String> getAllKeysAsStrings() {
		// The union drops duplicates, so a key listed as both added and deleted appears only once
		// here.
		return new ArrayList<>(CollectionUtils.unionSet(getAddedOrChangedKeysAsStrings(),
				getDeletedKeysAsStrings()));
	}

	/** Helper method to return a list of keys as strings. */
	private static List<String> asStrings(List<StorageKey> storageKeys) {
		return CollectionUtils.map(storageKeys, StorageKey::getAsString);
	}

	/** Whether this is an empty delta, i.e. it has no keys */
	public boolean isEmpty() {
		return addedOrChanged.isEmpty() && deleted.isEmpty();
	}

	/** Returns the number of key-deltas, i.e. added/changed or deleted. */
	public int size() {
		// Counts list entries, not distinct keys. A key present in both lists counts twice.
		return addedOrChanged.size() + deleted.size();
	}

	/**
	 * This method splits the delta into multiple deltas, none of which has a size larger than the given
	 * parameter. If all deltas combined have less than the given size, the result will be the same delta
	 * inside the returned list.
	 */
	public List<KeyDelta> split(int maxDeltaSize) {
		if (size() <= maxDeltaSize) {
			return Collections.singletonList(this);
		}

		// Sorting happens in place and reorders this delta's own lists. It gives each chunk a
		// contiguous range of keys. StorageKey must be comparable.
		Collections.sort(addedOrChanged);
		Collections.sort(deleted);

		List<KeyDelta> result = new ArrayList<>();

		// Added and deleted keys never share a chunk. Example: 5 added, 3 deleted and a maximum of
		// 4 give chunks of 4 added, 1 added and 3 deleted.
		if (!addedOrChanged.isEmpty()) {
			for (Collection<StorageKey> sublist : splitList(addedOrChanged, maxDeltaSize)) {
				// The sublist is a view on this delta's list. The constructor copies it, so the
				// chunks do not share storage with this delta.
				result.add(new KeyDelta(sublist, Collections.emptyList()));
			}
		}
		if (!deleted.isEmpty()) {
			for (Collection<StorageKey> sublist : splitList(deleted, maxDeltaSize)) {
				result.add(new KeyDelta(Collections.emptyList(), sublist));
			}
		}

		return result;
	}

	/**
	 * Splits the given list of {@link StorageKey}s into multiple lists, each containing at most the given
	 * amount of elements.
	 */
	private static Collection<Collection<StorageKey>> splitList(List<StorageKey> list, int maxSize) {
		Collection<Collection<StorageKey>> result = new ArrayList<>();
		int start = 0;
		// maxSize must be at least 1, or end never moves past start and the loop does not
		// terminate.
		while (start < list.size()) {
			int end = Math.min(list.size(), start + maxSize);
			result.add(list.subList(start, end));
			start = end;
		}

		return result;
	}

	/** Generates a short summary string. */
	public String shortSummaryString() {
		return "added/changed: " + addedOrChanged.size() + ", deleted: " + deleted.size();
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "added/changed: " + addedOrChanged + ", deleted: " + deleted;
	}

	/**
	 * Simple constructor helper method that creates a {@link KeyDelta} from two collections of strings for
	 * added/changed and deleted paths.
	 */
	public static KeyDelta fromStrings(Collection<String> addedOrChanged, Collection<String> deleted) {
		return new KeyDelta(convertToStorageKeys(addedOrChanged), convertToStorageKeys(deleted));
	}

	/** Helper method converting keys in string form to {@link StorageKey}s. */
	private static Collection<StorageKey> convertToStorageKeys(Collection<String> paths) {
		Collection<StorageKey> storageKeys = new ArrayList<>();
		for (String path : paths) {
			storageKeys.add(new StorageKey(path));
		}
		return storageKeys;
	}

	/**
	 * Merges the given deltas into one key delta, containing all changes. Keys that are added or changed in
	 * any delta are not reported as deleted.
	 */
	public static KeyDelta combineDeltas(KeyDelta... deltas) {
		return combineDeltas(Arrays.asList(deltas));
	}

	/**
	 * Merges the given deltas into one key delta, containing all changes. Keys that are added or changed in
	 * any delta are not reported as deleted.
	 */
	public static KeyDelta combineDeltas(List<KeyDelta> deltas) {
		Set<StorageKey> addedOrChanged = new HashSet<>();
		Set<StorageKey> deleted = new HashSet<>();

		for (KeyDelta delta : deltas) {
			addedOrChanged.addAll(delta.addedOrChanged);
			deleted.addAll(delta.deleted);
		}

		// Added or changed wins regardless of order. If one delta deletes k and another adds k, in
		// either order, the result has k only as added.
		deleted.removeAll(addedOrChanged);

		// Built from hash sets, so the key order of the result is unspecified.
		return new KeyDelta(addedOrChanged, deleted);
	}

	/**
	 * Aggregates the given deltas into one aggregated delta. This is different from merging them, as the
	 * aggregator takes care of adjusting the results according to how each of the deltas changes the project
	 * (e.g. a delta D1 in which a file was added following another delta D2 in which that same file was
	 * deleted leads to a delta showing the file as added or changed). For this reason the order of deltas
	 * given to <em>this</em> method <em>is</em> relevant.
	 */
	public static KeyDelta aggregateDeltas(KeyDelta... deltas) {
		return aggregateDeltas(Arrays.asList(deltas));
	}

	/**
	 * Aggregates the given deltas into one aggregated delta. This is different from merging them, as the
	 * aggregator takes care of adjusting the results according to how each of the deltas changes the project
	 * (e.g. a delta D1 in which a file was added following another delta D2 in which that same file was
	 * deleted leads to a delta showing the file as added or changed). For this reason the order of deltas
	 * given to <em>this</em> method <em>is</em> relevant.
	 */
	public static KeyDelta aggregateDeltas(List<KeyDelta> deltas) {
		Set<StorageKey> addedOrChanged = new HashSet<>();
		Set<StorageKey> deleted = new HashSet<>();

		for (KeyDelta delta : deltas) {
			// Each delta overrides earlier ones. Removing before adding keeps every key in at most
			// one set. Adding k then deleting it gives deleted; the reverse order gives added.
			CollectionUtils.removeAll(addedOrChanged, delta.deleted);
			CollectionUtils.removeAll(deleted, delta.addedOrChanged);
			addedOrChanged.addAll(delta.addedOrChanged);
			deleted.addAll(delta.deleted);
		}

		return new KeyDelta(addedOrChanged, deleted);
	}

}
