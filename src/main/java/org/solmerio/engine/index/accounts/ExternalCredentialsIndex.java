package org.solmerio.engine.index.accounts;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Stores the {@link ExternalCredentials} by their name. The index is encrypted, as it holds passwords.
 */
@Index(name = ExternalCredentialsIndex.INDEX_NAME, options = { EStorageOption.BACKUP, EStorageOption.ENCRYPTED })
public class ExternalCredentialsIndex extends SerializationBasedValueIndex<ExternalCredentials>
		implements IGlobalIndex, IExternalCredentialsProvider {

	/** The index name. */
	public static final String INDEX_NAME = "external-credentials";

	/** Constructor. */
	public ExternalCredentialsIndex(IStore store) {
		super(store);
	}

	@Override
	public ExternalCredentials getExternalCredentials(String credentialsName) throws StorageException {
		if (credentialsName == null) {
			return null;
		}
		return getValue(credentialsName);
	}
}
