package com.melnevo.index.external.update;

import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/** Historized index of the commit of the latest external upload of each partition. */
@Index(name = ExternalResultsPartitionLastUpdateIndex.INDEX_NAME, options = EStorageOption.BRANCHED, valueClasses = CommitDescriptor.class)
public class ExternalResultsPartitionLastUpdateIndex extends SerializationBasedValueIndex<CommitDescriptor>
		implements IProjectIndex {

	/** Name of this index. */
	public static final String INDEX_NAME = "external-results-partition-last-update";

	/** Constructor. */
	public ExternalResultsPartitionLastUpdateIndex(IStore store) {
		super(store);
	}

	/** Returns the commit of the latest upload of each partition. */
	public Map<String, CommitDescriptor> getPartitionToLastUpdateMap() throws StorageException {
		Map<String, CommitDescriptor> result = new HashMap<>();
		getAllEntries().forEach(result::put);
		return result;
	}
}
