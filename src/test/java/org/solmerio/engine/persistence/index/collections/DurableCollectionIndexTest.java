/*
 * Checks that durable sets, lists and ID generators keep their state in the store, not in the
 * index object. A first index fills them, and a second index on the same store must see the same
 * elements and continue the ID sequence. The list uses a separate counter cache, and a fresh cache
 * is given to the second index so the elements can only come from the store.
 */
package org.solmerio.engine.persistence.index.collections;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.persistence.cache.SynchronizedCacheAccess;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;

/** Tests that the durable collections keep their elements in the store. */
class DurableCollectionIndexTest {

	/** Elements of sets, lists and ID generators survive a new index instance on the same store. */
	@Test
	void collectionsKeepElementsInStore() throws StorageException {
		IStore store = new InMemoryStore();
		DurableCollectionIndex<String> index = new DurableCollectionIndex<>(store);
		index.createLocalDurableSet("jobs").addAll(List.of("a", "b"));
		index.createLocalDurableSet("jobs-old").add("c");
		// The list counters live in this cache; the second argument is left null here.
		SynchronizedCacheAccess<DurableListCounterCache> cacheAccess = new SynchronizedCacheAccess<>(
				new DurableListCounterCache(), null, "counters");
		index.createDistributedDurableList("queue", cacheAccess).add("first");
		index.createDistributedDurableList("queue", cacheAccess).add("second");
		// A new generator starts at 1.
		assertEquals(1, index.createDistributedDurableIdGenerator("ids").getNextId());

		DurableCollectionIndex<String> reopened = new DurableCollectionIndex<>(store);
		assertEquals(Set.of("a", "b"), reopened.createLocalDurableSet("jobs"));
		// Lookup by the name "jobs" returns both "jobs" and "jobs-old", so it matches every set
		// whose name starts with the given text.
		assertEquals(Set.of("jobs", "jobs-old"), reopened.getCreatedLocalDurableSets("jobs").keySet());
		// A new cache with no counters, so the list contents below can only come from the store.
		SynchronizedCacheAccess<DurableListCounterCache> freshCache = new SynchronizedCacheAccess<>(
				new DurableListCounterCache(), null, "counters");
		// The two adds were made through separate list objects and are both read back, in
		// insertion order.
		assertEquals(List.of("first", "second"),
				reopened.createDistributedDurableList("queue", freshCache).getAllAndClear());
		// getAllAndClear deletes what it returned, so a second call on the same name yields
		// nothing.
		assertTrue(reopened.createDistributedDurableList("queue", freshCache).getAllAndClear().isEmpty());
		// The reopened generator continues after the 1 handed out before instead of restarting.
		assertEquals(2, reopened.createDistributedDurableIdGenerator("ids").getNextId());
	}
}
