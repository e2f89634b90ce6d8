package com.melnevo.index.repository.sap.abapsystem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/** Stores the {@link SapVersion} of each SAP system, keyed by the id of its connection. */
@Index(name = SapVersionIndex.INDEX_NAME)
public class SapVersionIndex extends SerializationBasedValueIndex<SapVersion> implements IGlobalIndex {

	/** Index name. */
	public static final String INDEX_NAME = "sap-versions";

	/** Constructor. */
	public SapVersionIndex(IStore store) {
		super(store);
	}

	/** Returns the versions keyed by the connection id. */
	public Map<String, SapVersion> getVersionsByConnectionId() throws StorageException {
		return getAllEntries().toMap();
	}

	/** Removes the versions of all connections except the given existing ones. */
	public void removeDeletedSapConnections(Set<String> existingConnectionIds) throws StorageException {
		List<String> deletedConnectionIds = new ArrayList<>(getAllKeys());
		deletedConnectionIds.removeAll(existingConnectionIds);
		removeValues(deletedConnectionIds);
	}
}
