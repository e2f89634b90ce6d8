/*
 * Checks that each call to createAllConfigurations works over the storage system passed to that
 * call. An anonymous subclass registers a contributor that records the protected
 * globalStorageSystem field whenever it runs. The test calls twice with two separately built
 * in-memory systems and checks the second recorded entry.
 */
package org.solmerio.engine.index.configuration;

import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.cache.StorageCacheRegistry;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystemProvider;

/** Tests the configurations that a contributor creates. */
class AnalysisContributorBaseTest {

	/** Each call creates the configurations over the storage system it is given, not over an earlier one. */
	@Test
	void createAllConfigurationsUsesTheGivenStorageSystem() throws Exception {
		// Filled by the contributor each time it runs, in call order.
		List<GlobalStorageSystem> used = new ArrayList<>();
		// The instance initializer registers the contributor while the anonymous subclass is being
		// constructed, before any configuration is created.
		AnalysisContributorBase contributor = new AnalysisContributorBase() {
			{
				registerContributor(() -> {
					used.add(globalStorageSystem);
					// Its return value plays no part in the assertion; only the recorded field
					// does.
					return null;
				});
			}
		};
		GlobalStorageSystem first = createStorageSystem();
		GlobalStorageSystem second = createStorageSystem();
		contributor.createAllConfigurations(first);
		contributor.createAllConfigurations(second);
		// The entry at index 1 is the one recorded during the second call, so it must be the
		// second system, not the first one kept from before.
		assertSame(second, used.get(1));
	}

	/**
	 * Builds a storage layer over an in-memory provider, with one broker shared by the layer and
	 * its cache provider. It saves a global schema whose only project entry is MetaIndex, and that
	 * schema is saved before the global partition is opened.
	 */
	private static GlobalStorageSystem createStorageSystem() throws Exception {
		LocalMessageBroker broker = new LocalMessageBroker();
		StorageLayer storageLayer = new StorageLayer(new InMemoryStorageSystemProvider(),
				StorageCacheRegistry.createCacheProvider(broker), broker);
		storageLayer.saveGlobalIndexSchema(IndexSchema.builder().updateProjectEntries(List.of(MetaIndex.class)).build());
		return new GlobalStorageSystem(storageLayer.openStorageSystem(StorageLayer.GLOBAL_PARTITION),
				storageLayer.getStorageSystemCacheProvider(StorageLayer.GLOBAL_PARTITION));
	}
}
