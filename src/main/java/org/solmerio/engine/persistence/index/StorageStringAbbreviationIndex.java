package org.solmerio.engine.persistence.index;

import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.util.StorageStringAbbreviator;

/**
 * Index of the store in which a storage system keeps the abbreviations of strings used by stores with
 * {@link org.solmerio.engine.persistence.index.schema.EStorageOption#ABBREVIATE_STRINGS}.
 */
@Index(name = StorageStringAbbreviationIndex.INDEX_NAME, options = EStorageOption.NO_ROLLBACK)
public class StorageStringAbbreviationIndex extends IndexBase implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "string-abbreviation";

	/** Constructor. */
	public StorageStringAbbreviationIndex(IStore store) {
		super(store);
	}

	/** Returns an abbreviator working on this index's store. */
	public StorageStringAbbreviator getAbbreviator() {
		return new StorageStringAbbreviator(store);
	}
}
