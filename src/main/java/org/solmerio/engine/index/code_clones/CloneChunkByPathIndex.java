package org.solmerio.engine.index.code_clones;

import java.util.ArrayList;
import java.util.List;

import net.jpountz.xxhash.XXHashFactory;

import org.solmerio.engine.index.code_clones.detection.CloneChunkList;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/**
 * Index of the clone chunks of each element (uniform path to
 * {@link CloneChunkList}). Also stores the chunk length the chunks were built
 * with.
 */
@Index(name = CloneChunkByPathIndex.INDEX_NAME, options = { EStorageOption.BRANCHED,
		EStorageOption.COMPRESSED }, valueClasses = CloneChunkList.class)
public class CloneChunkByPathIndex extends SerializationBasedValueIndex<CloneChunkList> implements IProjectIndex {

	/** Name of the index. */
	public static final String INDEX_NAME = "clone-chunks-by-path";

	/** The hash functions used for chunks and clone class ids. */
	public static final XXHashFactory HASH_FACTORY = XXHashFactory.fastestInstance();

	/** Store key of the chunk length. */
	private static final String CHUNK_LENGTH_KEY = "chunk-length-key";

	/** Constructor. */
	public CloneChunkByPathIndex(IStore store) {
		super(store);
	}

	/**
	 * Returns the chunks of the given elements, index for index; an element
	 * without chunks gives an empty list.
	 */
	public List<CloneChunkList> getChunksForElements(List<String> uniformPaths) throws StorageException {
		List<CloneChunkList> result = new ArrayList<>(uniformPaths.size());
		for (CloneChunkList chunks : getValues(uniformPaths)) {
			result.add(chunks == null ? new CloneChunkList() : chunks);
		}
		return result;
	}

	/** Returns the number of units per chunk (0 if no chunks were stored yet). */
	public int getChunkLength() throws StorageException {
		byte[] value = store.getWithString(CHUNK_LENGTH_KEY);
		if (value == null) {
			return 0;
		}
		return (int) ByteArrayUtils.byteArrayToLong(value);
	}

	/** Sets the number of units per chunk. */
	public void setChunkLength(int chunkLength) throws StorageException {
		store.putWithString(CHUNK_LENGTH_KEY, ByteArrayUtils.longToByteArray(chunkLength));
	}

	@Override
	protected boolean isHiddenKey(String key) {
		return CHUNK_LENGTH_KEY.equals(key);
	}
}
