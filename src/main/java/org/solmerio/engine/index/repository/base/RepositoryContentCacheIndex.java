package org.solmerio.engine.index.repository.base;

import java.util.ArrayList;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * An index to store the contents of repository files per revision.
 */
@Index(name = RepositoryContentCacheIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED,
		EStorageOption.NO_ROLLBACK }, valueClasses = byte[].class)
public class RepositoryContentCacheIndex extends IndexBase implements IGlobalIndex {

	/**
	 * Separator for key parts
	 */
	private static final String SEPERATOR = "#-#";

	/** Name of this index. */
	public static final String INDEX_NAME = "repository-content-cache";

	/** Constructor. */
	public RepositoryContentCacheIndex(IStore store) {
		super(store);
	}

	/**
	 * Returns the contents for a list of paths. The result list will have the same
	 * order as the input list, while null entries indicate that a file could not be
	 * found.
	 */
	public List<@Nullable byte[]> getContent(String revisionIdentifier, List<String> uniformPaths)
			throws StorageException {

		// Keys are built in input order so that each position in the result matches the same
		// position in uniformPaths.
		List<byte[]> keys = new ArrayList<>();
		for (String uniformPath : uniformPaths) {
			keys.add(makeKey(revisionIdentifier, uniformPath));
		}

		return store.get(keys);
	}

	/** Creates the store key from the revision identifier and the uniform path. */
	private static byte[] makeKey(String revisionIdentifier, String uniformPath) {
		// For example, revision "r42" and path "src/A.java" give the key "r42#-#src/A.java".
		// Storing and reading must both use this form.
		return StringUtils.stringToBytes(revisionIdentifier + SEPERATOR + uniformPath);
	}

	/** Stores the given path/content pairs for the given revision. */
	public void cacheContent(PairList<String, byte[]> contentToCache, String revisionIdentifier) throws StorageException {
		PairList<byte[], byte[]> valuesToStore = new PairList<>(contentToCache.size());
		for (Pair<String, byte[]> pair : contentToCache) {
			byte[] value = pair.getSecond();

			// A skipped entry gets no key, so a later getContent returns null at its position, the
			// same as for a file that was never cached.
			if (value == null) {
				// don't cache files with missing content
				continue;
			}

			valuesToStore.add(makeKey(revisionIdentifier, pair.getFirst()), value);
		}
		// All pairs go to the store in one put call. This call is also made when every value was
		// null and the list is empty.
		store.put(valuesToStore);
	}
}
