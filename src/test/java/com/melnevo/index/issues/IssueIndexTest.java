package com.melnevo.index.issues;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.issue.StoredQueryDescriptor;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.index.shared.MelnevoIssue.MelnevoIssueId;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;

/** Tests the lookups of the {@link IssueIndex} and the change tracking of the {@link IssueQueryIndex}. */
public class IssueIndexTest {

	private static final MelnevoIssueId TS_1 = new MelnevoIssueId("jira", "TS-1");
	private static final MelnevoIssueId TS_12 = new MelnevoIssueId("jira", "TS-12");
	private static final MelnevoIssueId OTHER_TS_1 = new MelnevoIssueId("jira2", "TS-1");

	private IssueIndex index;

	@BeforeEach
	public void setUp() throws StorageException {
		IStore store = new InMemoryStore();
		SerializationBasedValueIndex<MelnevoIssue> writer = new SerializationBasedValueIndex<>(store);
		for (MelnevoIssueId id : List.of(TS_1, TS_12, OTHER_TS_1)) {
			writer.setValue(id.getInternalId(), new MelnevoIssue(id, 1L, "bob", "Subject of " + id));
		}
		index = new IssueIndex(store);
	}

	/** Lookups by ID keep the order of the IDs and give null for unknown IDs, as the services pair them by index. */
	@Test
	public void testGetIssuesKeepsPositions() throws StorageException {
		List<MelnevoIssue> issues = index.getIssues(List.of(TS_12, new MelnevoIssueId("jira", "TS-99"), TS_1));
		assertEquals(3, issues.size());
		assertEquals(TS_12, issues.get(0).getId());
		assertNull(issues.get(1));
		assertEquals(TS_1, issues.get(2).getId());
		assertEquals(List.of(OTHER_TS_1, TS_1, TS_12), index.getAllKeys());
	}

	/** Search suggestions only list issues of the connector whose external ID starts with the term. */
	@Test
	public void testKeysStartingWith() throws StorageException {
		assertEquals(List.of(TS_1, TS_12), index.getAllKeysStartingWith("jira", "ts-1"));
		assertEquals(List.of(TS_12), index.getAllKeysStartingWith("jira", "TS-12"));
		assertEquals(List.of("jira2", "jira"), index.getAllConnectorIds());
		assertFalse(index.getLastChange("jira").isPresent());
	}

	/** Storing or deleting a stored query changes the timestamp the ETag of cached query results is built from. */
	@Test
	public void testQueryIndexTracksChanges() throws StorageException {
		IssueQueryIndex queryIndex = new IssueQueryIndex(new InMemoryStore());
		assertFalse(queryIndex.getLastChangeTimestamp().isPresent());
		queryIndex.setValue("open", new StoredQueryDescriptor("open", "closed = false"));
		assertTrue(queryIndex.getLastChangeTimestamp().isPresent());
		assertEquals(List.of("open"), queryIndex.getAllKeys());
	}
}
