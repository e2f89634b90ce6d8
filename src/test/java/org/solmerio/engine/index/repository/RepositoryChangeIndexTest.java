/*
 * Stores three change entries from two commits on one branch in an in-memory repository change
 * index. It reads them back through the path-and-revision keys in the store and through their
 * commit. A rollback to a point between the two commits must then leave only the earlier entries
 * and their keys.
 */
package org.solmerio.engine.index.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/** Tests the keys, lookups and rollback of the {@link RepositoryChangeIndexBase}. */
class RepositoryChangeIndexTest {

	/** The first commit. */
	private static final CommitDescriptor FIRST = new CommitDescriptor("main", 10);

	/** The second commit. */
	private static final CommitDescriptor SECOND = new CommitDescriptor("main", 20);

	/**
	 * Entries are found by the path and revision in their keys and by their commit; a rollback removes the entries
	 * of later commits only.
	 */
	@Test
	void findsEntriesByKeyAndCommitAndRollsBack() throws StorageException {
		// The store is kept in a local variable so the test can list its raw keys directly, apart
		// from the index.
		InMemoryStore store = new InMemoryStore();
		RepositoryChangeIndex index = new RepositoryChangeIndex(store);
		// added and other belong to the first commit; edited changes the same path a.java at r2 in
		// the second commit.
		RepositoryChangeEntry added = new RepositoryChangeEntry("src/a.java", "r1", ERepositoryChangeType.ADD, FIRST);
		RepositoryChangeEntry other = new RepositoryChangeEntry("src/b.java", "r1", ERepositoryChangeType.ADD, FIRST);
		RepositoryChangeEntry edited = new RepositoryChangeEntry("src/a.java", "r2", ERepositoryChangeType.EDIT,
				SECOND);
		index.addChangedFiles(List.of(added, other));
		index.addChangedFiles(List.of(edited));

		// The raw store keys decode to strings like "src/a.java@r1", one for each stored entry.
		List<String> pathAndRevisions = RepositoryChangeIndexBase
				.getPathAndRevisionsFromKeys(StorageUtils.listStringKeys(store));
		// With the flag set, every requested key must resolve, and here all three still exist.
		assertEquals(Set.of(added, other, edited), Set.copyOf(index.getEntries(pathAndRevisions, true)));
		assertEquals(Set.of(added, other), Set.copyOf(index.getEntriesForCommit(FIRST)));

		// 15 lies between 10 and 20, so the FIRST entries stay and the SECOND entry is removed.
		index.performRollback(Map.of("main", 15L), UUID.randomUUID());

		assertTrue(index.getEntriesForCommit(SECOND).isEmpty());
		assertEquals(Set.of(added, other), Set.copyOf(index.getEntries(pathAndRevisions, false)));
		// The list still holds src/a.java@r2, which is now gone, so the flag set to true turns the
		// missing entry into a StorageException while false skips it.
		assertThrows(StorageException.class, () -> index.getEntries(pathAndRevisions, true));
		// After the rollback, only the two r1 keys remain in the store.
		assertEquals(Set.of("src/a.java@r1", "src/b.java@r1"), RepositoryChangeIndexBase
				.getPathAndRevisionsFromKeys(StorageUtils.listStringKeys(store)).stream().collect(Collectors.toSet()));
	}
}
