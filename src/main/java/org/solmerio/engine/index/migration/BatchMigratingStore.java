package org.solmerio.engine.index.migration;

import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.DelegatingStore;
import org.solmerio.engine.persistence.store.branched.CommitLayeringBranchingLayer;
import org.solmerio.engine.persistence.store.branched.PlainCommitLayeringDataLayout;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.factory.IFactory;

/**
 * Wrapper for a write-only store that passes all write operations to a
 * temporary store. After the migration has completed, the content of the
 * temporary store can be migrated with a given {@link IBatchStorageMigrator}
 * and copied to the actual store.
 */
/* package */class BatchMigratingStore extends DelegatingStore {

	private final IBatchStorageMigrator migrator;
	private final IStore targetStore;

	private final IndexSchema targetSchema;
	private final String targetStoreName;

	private final IStore temporaryTargetStore;
	private final IFactory<IStore, StorageException> tempStoreFactory;

	/** Creates a new instance. */
	public BatchMigratingStore(IFactory<IStore, StorageException> tempStoreFactory, IStore store, String targetStoreName,
			IndexSchema targetSchema, IBatchStorageMigrator migrator) throws StorageException {
		// Two temporary stores come from separate factory calls. The delegate buffers the incoming
		// writes in the old format, and temporaryTargetStore receives the migrator's output.
		super(tempStoreFactory.create());
		this.temporaryTargetStore = tempStoreFactory.create();
		this.tempStoreFactory = tempStoreFactory;
		this.targetStore = store;
		this.migrator = migrator;
		this.targetSchema = targetSchema;
		this.targetStoreName = targetStoreName;
	}

	/**
	 * Migrates the temporary data in the store and copies the result to the given target store.
	 */
	public void batchMigrate() throws StorageException {
		// The migrator reads the buffered data through this wrapper, writes into
		// temporaryTargetStore, and may open more temporary stores with the factory.
		migrator.migrate(this, temporaryTargetStore, tempStoreFactory);
		// The real target is written only once migrate has returned without an exception.
		StorageUtils.copyStore(temporaryTargetStore, targetStore);
		// The head commit pointers are recalculated after the copy, so they reflect the migrated
		// data.
		if (isBranchedStore()) {
			IStore branchStore = applyStoreOptions();
			new CommitLayeringBranchingLayer(branchStore, new PlainCommitLayeringDataLayout())
					.recalculateHeadCommitPointers();
		}
	}

	/**
	 * Apply options from the schema that are not already provided by {@link #targetStore}.
	 */
	private IStore applyStoreOptions() throws StorageException {
		// This applies the schema entry of this store on top of targetStore, giving the store the
		// branching layer works on.
		return IndexSchema.applyStoreOptions(targetSchema.getEntry(targetStoreName), targetStore, true, null, null,
				null);
	}

	/** Returns whether the managed store uses the BRANCHED storage option. */
	private boolean isBranchedStore() throws StorageException {
		SchemaEntry schemaEntry = targetSchema.getEntry(targetStoreName);
		// A missing schema entry is an error, not a sign of an unbranched store.
		if (schemaEntry == null) {
			throw new StorageException("No schema entry found for store " + targetStoreName);
		}
		return schemaEntry.usesOption(EStorageOption.BRANCHED);
	}
}
