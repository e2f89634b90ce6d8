package com.melnevo.index.option;

import org.solmerio.engine.index.option.OptionIndexBase;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Global index storing the values of the user options (see {@link UserOptionRegistry}), keyed by
 * {@code user-name:option-id}.
 */
@Index(name = UserOptionIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BACKUP })
public class UserOptionIndex extends OptionIndexBase implements IGlobalIndex {

	/** The index name. */
	public static final String INDEX_NAME = "user-options";

	/** Constructor. */
	public UserOptionIndex(IStore store) {
		super(store);
	}
}
