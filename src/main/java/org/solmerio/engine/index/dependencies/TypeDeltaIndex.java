package org.solmerio.engine.index.dependencies;

import java.util.List;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.StringIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Index storing for files of an analysis the hashes of the exported types to
 * quickly determine if some file does not export any new type.
 */
@Index(name = TypeDeltaIndex.INDEX_NAME, options = { EStorageOption.BRANCHED, EStorageOption.COMPRESSED })
public class TypeDeltaIndex implements IProjectIndex {

	/** {@link Index#name()} */
	public static final String INDEX_NAME = "types-delta";

	/** Delegate index. */
	private final StringIndex delegate;

	/** Constructor */
	public TypeDeltaIndex(IStore store) {
		// Keeps one string per uniform path: the hash of the types that file exports.
		delegate = new StringIndex(store);
	}

	/** Removes the entries for the given uniform paths. */
	public void removeEntries(List<String> uniformPaths) throws StorageException {
		// Removes the entries for these paths.
		delegate.removeValues(uniformPaths);
	}

	/**
	 * Sets the type hashes for the given uniform paths.
	 */
	public void setEntries(PairList<String, String> uniformPathsAndHashes) throws StorageException {
		// Replaces the stored hash for each given path.
		delegate.setValues(uniformPathsAndHashes);
	}
}
