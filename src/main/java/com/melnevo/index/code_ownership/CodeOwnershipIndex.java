/*
 * Persists the CodeOwnershipData of each file through the serialization-based value index base in
 * a branched, compressed store; since it lacks the BACKUP option, BackupWriter's store selection
 * leaves it out of backups.
 */
package com.melnevo.index.code_ownership;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Stores the {@link CodeOwnershipData} of each file by its uniform path. */
@Index(name = "code-ownership", options = { EStorageOption.BRANCHED, EStorageOption.COMPRESSED })
public class CodeOwnershipIndex extends SerializationBasedValueIndex<CodeOwnershipData> implements IProjectIndex {

	/** Constructor. */
	public CodeOwnershipIndex(IStore store) {
		// All value reads and writes are inherited from the base class, which works on this store.
		super(store);
	}
}
