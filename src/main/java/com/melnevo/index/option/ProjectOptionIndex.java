package com.melnevo.index.option;

import java.util.List;

import org.solmerio.engine.index.option.OptionIndexBase;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Project index storing the values of the project options (see {@link ProjectOptionRegistry}),
 * keyed by {@code internal-project-id:option-id}. Options are kept on re-analysis and never rolled
 * back.
 */
@Index(name = ProjectOptionIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BACKUP,
		EStorageOption.NO_ROLLBACK })
public class ProjectOptionIndex extends OptionIndexBase implements IProjectIndex {

	/** The index name. */
	public static final String INDEX_NAME = "project-options";

	/** Constructor. */
	public ProjectOptionIndex(IStore store) {
		super(store);
	}

	/** Returns all keys of the index. */
	public List<String> getAllKeys() throws StorageException {
		return getAllOptionKeys();
	}

	/** Returns the option stored under the given key or <code>null</code>. */
	public IOption getValue(String key) throws StorageException {
		return getOption(key);
	}

	/** Stores the given options under their keys. */
	public void setValues(PairList<String, IOption> keysAndValues) throws StorageException {
		setOptions(keysAndValues);
	}

	/** Removes the options with the given keys. */
	public void removeValues(List<String> keys) throws StorageException {
		removeOptions(keys);
	}
}
