package org.solmerio.engine.index.option;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Global index storing the values of the server options (see {@link ServerOptionRegistry}), keyed
 * by {@code server:option-id} (or {@code server:option-id/selector} for multi-options).
 */
@Index(name = ServerOptionIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BACKUP })
public class ServerOptionIndex extends OptionIndexBase implements IGlobalIndex {

	/** The index name. */
	public static final String INDEX_NAME = "server-options";

	/** Constructor. */
	public ServerOptionIndex(IStore store) {
		super(store);
	}
}
