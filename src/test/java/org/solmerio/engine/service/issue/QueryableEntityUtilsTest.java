/*
 * Stores three issues in one in-memory store read by both the history index and the issue index,
 * with named stored queries kept in a separate store. Issue queries then run through
 * QueryableEntityUtils as alice. The tests check which ids match at a point in time, which broken
 * queries fail at parsing or at compilation, and how the trend counts matches.
 */
package org.solmerio.engine.service.issue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.issues.IssueQueryIndex;

import jakarta.ws.rs.BadRequestException;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.issue.IssueHistoryIndex;
import org.solmerio.engine.index.issue.StoredQueryDescriptor;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.index.shared.MelnevoIssue.MelnevoIssueId;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/** Tests running issue queries over stored issues. */
class QueryableEntityUtilsTest {

	/**
	 * OPEN_OWN is alice's and open, created at 100; CLOSED_OWN is alice's and closed, at 200;
	 * OTHER is bob's and open, at 300.
	 */
	private static final MelnevoIssueId OPEN_OWN = new MelnevoIssueId("jira", "TS-1");
	private static final MelnevoIssueId CLOSED_OWN = new MelnevoIssueId("jira", "TS-2");
	private static final MelnevoIssueId OTHER = new MelnevoIssueId("jira", "TS-3");

	private IssueHistoryIndex historyIndex;
	private IssueIndex issueIndex;
	private IssueQueryIndex queryIndex;
	private QueryableEntityUtils.QueryPreprocessorContext context;
	private QueryableEntityUtils.KeyContext<MelnevoIssueId> keyContext;

	@BeforeEach
	void setUp() throws StorageException {
		// Both indexes read this store, so queries and key listings see the same three issues.
		InMemoryStore issueStore = new InMemoryStore();
		store(issueStore, issue(OPEN_OWN, "alice", 100, false));
		store(issueStore, issue(CLOSED_OWN, "alice", 200, true));
		store(issueStore, issue(OTHER, "bob", 300, false));
		historyIndex = new IssueHistoryIndex(issueStore);
		issueIndex = new IssueIndex(issueStore);
		queryIndex = new IssueQueryIndex(new InMemoryStore());
		// The user is given as Alice while issues name alice; the assertions expect currentUser()
		// to match alice's issues anyway.
		context = new QueryableEntityUtils.QueryPreprocessorContext(null, null,
				new User("Alice", "Alice", "A", "alice@localhost", null), queryIndex);
		// Supplies all keys for the empty-query case and turns internal ids back into issue ids.
		keyContext = new QueryableEntityUtils.KeyContext<>(issueIndex::getAllKeys, MelnevoIssueId::fromInternalId);
	}

	private static MelnevoIssue issue(MelnevoIssueId id, String assignee, long created, boolean closed) {
		return new MelnevoIssue(id, "subject of " + id.getExternalId(), assignee, null, null, created, created, null,
				closed, null, Collections.emptyList(), Collections.emptyList(), (String) null);
	}

	private static void store(InMemoryStore store, MelnevoIssue issue) throws StorageException {
		// Keys are the bytes of the internal id, the form fromInternalId reads back.
		store.put(StringUtils.stringToBytes(issue.getId().getInternalId()), StorageUtils.serialize(issue));
	}

	/** A quoted stored query using currentUser() is combined; the timestamp hides later issues; empty matches all. */
	@Test
	void runsQueryWithStoredQueryAndCurrentUser() throws Exception {
		queryIndex.setValue("mine", new StoredQueryDescriptor("mine", "assignee = currentUser()"));

		// mine matches both of alice's issues, and closed = false drops CLOSED_OWN.
		assertEquals(List.of(OPEN_OWN), QueryableEntityUtils.performQueryWithEmptyHandling(
				"query = \"mine\" AND closed = false", keyContext, historyIndex, Long.MAX_VALUE, context));
		// At time 150, CLOSED_OWN, created at 200, is hidden, so the name alone gives OPEN_OWN.
		assertEquals(List.of(OPEN_OWN), QueryableEntityUtils.performQueryWithEmptyHandling("query = mine", keyContext,
				historyIndex, 150, context));
		// An empty query yields all three, even at time 0, before any issue was created.
		assertEquals(List.of(OPEN_OWN, CLOSED_OWN, OTHER),
				QueryableEntityUtils.performQueryWithEmptyHandling("", keyContext, historyIndex, 0, context));
	}

	/** Unknown and cyclic stored queries fail parsing; unknown fields fail compilation. */
	@Test
	void rejectsBrokenQueries() throws StorageException {
		// a and b refer to each other, forming a cycle.
		queryIndex.setValue("a", new StoredQueryDescriptor("a", "closed = true OR query = b"));
		queryIndex.setValue("b", new StoredQueryDescriptor("b", "query = a"));

		QueryParsingException unknown = assertThrows(QueryParsingException.class, () -> QueryableEntityUtils
				.runIssueQueryNow(historyIndex, "status = x OR query = missing", MelnevoIssueId::fromInternalId, context));
		// missing starts at zero-based offset 22: status spans 0 to 5, = is at 7, x at 9, OR at
		// 11, query at 14 to 18 and = at 20.
		assertEquals(22, unknown.getToken().get().getPosition());
		assertThrows(QueryParsingException.class, () -> QueryableEntityUtils.runIssueQueryNow(historyIndex,
				"query = a", MelnevoIssueId::fromInternalId, context));
		// priority2 parses but names no known field, so it fails at compilation.
		assertThrows(QueryCompilationException.class, () -> QueryableEntityUtils.runIssueQueryNow(historyIndex,
				"priority2 = high", MelnevoIssueId::fromInternalId, context));
		// With no user, currentUser() fails at parsing.
		QueryableEntityUtils.QueryPreprocessorContext anonymous = new QueryableEntityUtils.QueryPreprocessorContext(
				null, null, null, queryIndex);
		assertThrows(QueryParsingException.class, () -> QueryableEntityUtils.runIssueQueryNow(historyIndex,
				"assignee = currentUser()", MelnevoIssueId::fromInternalId, anonymous));
	}

	/**
	 * The trend counts the matching issues created up to each point, those before the start at the start; an empty
	 * query counts all issues.
	 */
	@Test
	void computesTrend() throws Exception {
		// From 150, OPEN_OWN, created at 100 before the start, counts 1 at 150, and OTHER raises
		// it to 2 at 300; CLOSED_OWN is filtered out, so there is no point at 200.
		PairList<Long, Double> trend = QueryableEntityUtils.getIssueTrend(historyIndex, "closed = false", 150, 1000,
				context);
		assertEquals(List.of(150L, 300L), trend.getFirstList());
		assertEquals(List.of(1.0, 2.0), trend.getSecondList());
		// From 0, each issue counts at its creation: 1, 2 and 3 at 100, 200 and 300.
		assertEquals(List.of(1.0, 2.0, 3.0),
				QueryableEntityUtils.getIssueTrend(historyIndex, "", 0, 1000, context).getSecondList());
		// The incomplete query reaches the caller as BadRequestException.
		assertThrows(BadRequestException.class,
				() -> QueryableEntityUtils.getIssueTrend(historyIndex, "closed =", 0, 1000, context));
	}
}
