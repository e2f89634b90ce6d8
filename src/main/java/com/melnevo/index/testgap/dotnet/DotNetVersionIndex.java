package com.melnevo.index.testgap.dotnet;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/** The commit of each .NET program version, by version name, as set by the upload of its debug info. */
@Index(name = DotNetVersionIndex.INDEX_NAME, options = EStorageOption.NO_ROLLBACK)
public class DotNetVersionIndex extends SerializationBasedValueIndex<CommitDescriptor> implements IProjectIndex {

	/** Name of the index. */
	public static final String INDEX_NAME = "dot-net-program-versions";

	/** Constructor. */
	public DotNetVersionIndex(IStore store) {
		super(store);
	}

	/** Stores the commit for the version unless the version has one; returns the version's commit. */
	public CommitDescriptor setCommitForVersionUnlessItExists(String version, CommitDescriptor commit)
			throws StorageException {
		CommitDescriptor existingCommit = getValue(version);
		if (existingCommit != null) {
			return existingCommit;
		}
		setValue(version, commit);
		return commit;
	}
}
