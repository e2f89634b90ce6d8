package org.solmerio.engine.index.code_clones;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.code_clones.detection.CloneChunk;
import org.solmerio.engine.index.code_clones.detection.CloneChunkList;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;

/**
 * The inverse of the {@link CloneChunkByPathIndex}: the chunks of all elements
 * by chunk hash. The chunks of a hash are stored per element (key
 * "h&lt;hash&gt;|&lt;path&gt;"), and each element's chunks as last inverted are
 * kept under a hidden key, so that they can be removed when the element
 * changes.
 */
@Index(name = CloneChunkByHashIndex.INDEX_NAME, options = { EStorageOption.BRANCHED,
		EStorageOption.COMPRESSED }, valueClasses = CloneChunkList.class)
public class CloneChunkByHashIndex extends SerializationBasedValueIndex<CloneChunkList> implements IProjectIndex {

	/** Name of the index. */
	public static final String INDEX_NAME = "clone-chunks-by-hash";

	/** Prefix of the keys holding the chunks of an element as last inverted. */
	private static final String ELEMENT_KEY_PREFIX = "p|";

	/** Constructor. */
	public CloneChunkByHashIndex(IStore store) {
		super(store);
	}

	/**
	 * Returns the chunks for the given hashes, index for index; a hash without
	 * chunks gives an empty list.
	 */
	public List<CloneChunkList> getChunksForHashes(List<Long> hashes) throws StorageException {
		List<CloneChunkList> result = new ArrayList<>(hashes.size());
		for (Long hash : hashes) {
			CloneChunkList chunks = new CloneChunkList();
			for (CloneChunkList value : getEntriesStartingWith(hashPrefix(hash)).getSecondList()) {
				chunks.addAll(value);
			}
			result.add(chunks);
		}
		return result;
	}

	/**
	 * Replaces the chunks of the given elements by the given ones. An element
	 * whose chunks are <code>null</code> is removed.
	 */
	public void updateChunks(List<String> uniformPaths, List<CloneChunkList> chunkLists) throws StorageException {
		List<String> elementKeys = uniformPaths.stream().map(path -> ELEMENT_KEY_PREFIX + path).toList();
		List<CloneChunkList> oldChunkLists = getValues(elementKeys);
		List<String> keysToRemove = new ArrayList<>();
		PairList<String, CloneChunkList> newValues = new PairList<>();
		for (int i = 0; i < uniformPaths.size(); i++) {
			String path = uniformPaths.get(i);
			if (oldChunkLists.get(i) != null) {
				for (Long hash : oldChunkLists.get(i).getIncludedHashes()) {
					keysToRemove.add(hashPrefix(hash) + path);
				}
			}
			CloneChunkList chunks = chunkLists.get(i);
			if (chunks == null) {
				keysToRemove.add(elementKeys.get(i));
				continue;
			}
			ListMap<Long, CloneChunk> chunksByHash = new ListMap<>();
			chunks.forEach(chunk -> chunksByHash.add(chunk.getChunkHash(), chunk));
			for (Long hash : chunksByHash.getKeys()) {
				newValues.add(hashPrefix(hash) + path, new CloneChunkList(chunksByHash.getCollection(hash)));
			}
			newValues.add(elementKeys.get(i), chunks);
		}
		removeValues(keysToRemove);
		setValues(newValues);
	}

	/** Returns the key prefix of a hash. */
	private static String hashPrefix(long hash) {
		return "h" + Long.toHexString(hash) + "|";
	}

	@Override
	protected boolean isHiddenKey(String key) {
		return key.startsWith(ELEMENT_KEY_PREFIX);
	}
}
