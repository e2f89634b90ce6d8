/*
 * Writes three serialized issues into one in-memory store under their internal IDs, then opens an
 * issue index and an issue history index on that same store. It checks how IssueUtils resolves an
 * ID. An internal ID of the form connector|ID matches directly. A bare ID matches when exactly one
 * connector has it and gives an empty result when none has it. TS-2, held by two connectors, gives
 * either an empty result or a conflict.
 */
package com.melnevo.index.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevo.index.issues.IssueIndex;

import jakarta.ws.rs.ClientErrorException;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.issue.IssueHistoryIndex;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.index.shared.MelnevoIssue.MelnevoIssueId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Tests looking up issues by internal and bare external IDs. */
class IssueUtilsTest {

	/** Internal IDs and unique bare IDs resolve; a bare ID of two connectors is a conflict or not found. */
	@Test
	void resolvesInternalAndBareIds() throws StorageException {
		InMemoryStore store = new InMemoryStore();
		for (MelnevoIssueId id : new MelnevoIssueId[] { new MelnevoIssueId("jira", "TS-1"),
				new MelnevoIssueId("jira", "TS-2"), new MelnevoIssueId("gitlab", "TS-2") }) {
			// The key is the bytes of the internal ID and the value the serialized issue, which
			// both indexes read from this store.
			store.put(StringUtils.stringToBytes(id.getInternalId()), StorageUtils.serialize(new MelnevoIssue(id, 1)));
		}
		IssueIndex issueIndex = new IssueIndex(store);
		IssueHistoryIndex historyIndex = new IssueHistoryIndex(store);

		assertEquals("gitlab|TS-2",
				IssueUtils.getSingleIssueForId(issueIndex, "gitlab|TS-2", true).get().getId().getInternalId());
		// The bare TS-1 exists only under jira, so the history lookup resolves it to "jira|TS-1".
		assertEquals("jira|TS-1", IssueUtils.getSingleIssueHistoryForId(historyIndex, issueIndex, "TS-1", true).get()
				.getId().getInternalId());
		assertTrue(IssueUtils.getSingleIssueForId(issueIndex, "TS-3", true).isEmpty());
		// For the ambiguous TS-2, the history lookup with false returns empty, while the plain
		// lookup with true below throws.
		assertTrue(IssueUtils.getSingleIssueHistoryForId(historyIndex, issueIndex, "TS-2", false).isEmpty());
		ClientErrorException conflict = assertThrows(ClientErrorException.class,
				() -> IssueUtils.getSingleIssueForId(issueIndex, "TS-2", true));
		// The conflict is reported as HTTP 409.
		assertEquals(409, conflict.getResponse().getStatus());
	}
}
