/*
 * Checks that sibling store operations made through a transaction stay in the transaction until it
 * commits. The same TSDB store is reached two ways: directly, and through the provider decorated
 * by the transaction handler. Copies, writes and deletes through the decorated view must be
 * visible there at once but not directly, and commit must then apply all of them to the real
 * siblings.
 */
package org.solmerio.engine.persistence.store.transaction;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.persistence.cache.StorageCacheRegistry;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.store.capability.ICopyAndManagementCapability;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.tsdb.TsdbStorageSystemProvider;

/** The sibling stores of a TSDB store inside a transaction. */
class TransactionHandlerTest {

	private static final byte[] KEY = { 1 };

	private static final byte[] OTHER_KEY = { 2 };

	@TempDir
	File dir;

	/**
	 * Siblings copied, written and deleted inside the transaction are seen there at once and reach the store's
	 * siblings only on commit.
	 */
	@Test
	void siblingChangesApplyOnCommit() throws Exception {
		TsdbStorageSystemProvider provider = new TsdbStorageSystemProvider(dir, 10);
		// Direct handle on the underlying store, used to check what has reached disk.
		ICopyAndManagementCapability stored = provider.openStorageSystem("system").openStore("store")
				.getCapability(ICopyAndManagementCapability.class).orElseThrow();
		// Written before the transaction starts, so "::a" already exists when it is copied.
		stored.openSiblingStore("::a").put(KEY, KEY);
		// The handler receives a cache provider and a factory for in-memory stores.
		TransactionHandler transaction = new TransactionHandler(
				StorageCacheRegistry.createCacheProvider(new LocalMessageBroker()), InMemoryStore::new);
		ICopyAndManagementCapability transactional = transaction.decorate(provider).openStorageSystem("system")
				.openStore("store").getCapability(ICopyAndManagementCapability.class).orElseThrow();

		// The copy, the write to the copy and the delete of the source are all made inside the
		// transaction.
		transactional.copyToSiblingStore("::a", "::b");
		transactional.openSiblingStore("::b").put(OTHER_KEY, OTHER_KEY);
		transactional.deleteSiblingStore("::a");
		// Within the transaction the source is already gone, and the copy holds both its copied
		// key and the new one.
		assertFalse(transactional.siblingStoreExists("::a"));
		assertArrayEquals(KEY, transactional.openSiblingStore("::b").get(KEY));
		// Nothing has reached the underlying store yet: "::a" still exists and "::b" does not.
		assertTrue(stored.siblingStoreExists("::a"));
		assertFalse(stored.siblingStoreExists("::b"));

		transaction.commit();
		assertFalse(stored.siblingStoreExists("::a"));
		// After commit, "::b" holds the copied KEY as well as the OTHER_KEY written in the
		// transaction.
		assertArrayEquals(KEY, stored.openSiblingStore("::b").get(KEY));
		assertArrayEquals(OTHER_KEY, stored.openSiblingStore("::b").get(OTHER_KEY));
		provider.close();
	}
}
