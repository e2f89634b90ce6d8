package org.solmerio.engine.persistence.index;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.index.tests.TestExecutionPathIndex;
import org.solmerio.engine.persistence.cache.StorageCacheRegistry;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.tsdb.TsdbStorageSystemProvider;
import org.solmerio.engine.service.authentication.AccessKeyIndex;

/** Tests that indexes opened through the storage layer keep their values in the TSDB store. */
class IndexStorageTest {

	/** Opens a storage layer on a TSDB store in the given directory. */
	private static StorageLayer openStorageLayer(TsdbStorageSystemProvider provider) {
		LocalMessageBroker broker = new LocalMessageBroker();
		return new StorageLayer(provider, StorageCacheRegistry.createCacheProvider(broker), broker);
	}

	/** A value written through a global index is read back after the storage was closed and reopened. */
	@Test
	void globalIndexKeepsValuesInStore(@TempDir File directory) throws StorageException {
		TsdbStorageSystemProvider provider = new TsdbStorageSystemProvider(directory, 10);
		StorageLayer storageLayer = openStorageLayer(provider);
		storageLayer.saveGlobalIndexSchema(
				IndexSchema.builder().updateProjectEntries(List.of(MetaIndex.class, AccessKeyIndex.class)).build());
		AccessKeyIndex index = storageLayer.openGlobalIndex(AccessKeyIndex.class);
		index.setAccessKey("Alice", "secret-key");
		index.setAccessKey("bob", "other-key");
		index.removeAccessKey("bob");
		provider.close();

		provider = new TsdbStorageSystemProvider(directory, 10);
		AccessKeyIndex reopened = openStorageLayer(provider).openGlobalIndex(AccessKeyIndex.class);
		assertEquals("secret-key", reopened.getAccessKey("alice"));
		assertNull(reopened.getAccessKey("bob"));
		provider.close();
	}

	/**
	 * A branched index written at a commit is read as of that commit: earlier states do not see the value, and the
	 * store can not be opened without a history access option.
	 */
	@Test
	void branchedIndexReadsStateOfCommit(@TempDir File directory) throws StorageException {
		TsdbStorageSystemProvider provider = new TsdbStorageSystemProvider(directory, 10);
		StorageLayer storageLayer = openStorageLayer(provider);
		storageLayer.saveProjectIndexSchema("project", IndexSchema.builder()
				.updateProjectEntries(List.of(MetaIndex.class, TestExecutionPathIndex.class)).build());
		SchemaAwareStorageSystem storageSystem = storageLayer.openProjectStorageSystem("project");
		storageSystem.openIndex(TestExecutionPathIndex.class, Optional.empty(),
				HistoryAccessOption.readHeadWriteTimestamp("main", 10), null)
				.setTestExecutionPaths(List.of(new PartitionAndPath("unit", "-test-/a")));

		assertEquals(List.of(), storageSystem.openIndex(TestExecutionPathIndex.class, Optional.empty(),
				HistoryAccessOption.readTimestamp("main", 5), null).getPartitions());
		assertEquals(List.of("unit"), storageSystem.openIndex(TestExecutionPathIndex.class, Optional.empty(),
				HistoryAccessOption.readHead("main"), null).getPartitions());
		assertThrows(StorageException.class,
				() -> storageSystem.openIndex(TestExecutionPathIndex.class, Optional.empty(), null, null));
		provider.close();
	}

	/** An index whose store is not part of the schema can not be opened. */
	@Test
	void indexOutsideSchemaIsRejected(@TempDir File directory) throws StorageException {
		TsdbStorageSystemProvider provider = new TsdbStorageSystemProvider(directory, 10);
		StorageLayer storageLayer = openStorageLayer(provider);
		storageLayer.saveGlobalIndexSchema(IndexSchema.builder().updateProjectEntries(List.of(MetaIndex.class)).build());
		assertThrows(StorageException.class, () -> storageLayer.openGlobalIndex(AccessKeyIndex.class));
		provider.close();
	}
}
