package com.melnevo.core.authenticate.index;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.StringIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Stores access tokens obtained from external platforms (e.g. installation tokens of GitHub applications or
 * Bitbucket Cloud installations), keyed by an identifier of the installation. The index is encrypted, as the tokens
 * grant access to the platform.
 */
@Index(name = AccessTokenIndex.INDEX_NAME, options = { EStorageOption.ENCRYPTED })
public class AccessTokenIndex extends StringIndex implements IGlobalIndex {

	/** The index name. */
	public static final String INDEX_NAME = "external-access-tokens";

	/** Constructor. */
	public AccessTokenIndex(IStore store) {
		super(store);
	}
}
