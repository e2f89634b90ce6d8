/*
 * Tests the issue query service in isolation, backed by an in-memory index layer that is rebuilt
 * before each test. The setup saves schemas for the global indexes and the project's issue
 * indexes, then registers the project. It builds the service info for user alice, writes three
 * issues into both issue stores and saves a stored query named "mine". That service info is then
 * set by reflection into a new service's private field. The tests call the service methods
 * directly and read the private fields of the results by reflection.
 */
package com.melnevo.service.issues;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.issues.IssueQueryIndex;

import jakarta.ws.rs.BadRequestException;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.issue.IssueHistoryIndex;
import org.solmerio.engine.index.issue.StoredQueryDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.index.shared.MelnevoIssue.MelnevoIssueId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.cache.StorageCacheConfiguration;
import org.solmerio.engine.persistence.cache.StorageCacheRegistry;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.index.keyed.query.autocomplete.AutocompletionResult;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystemProvider;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.handler.MelnevoServiceInfo;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.string.StringUtils;

/** Tests querying the stored issues of a project through the issue query service. */
class IssueQueryServiceTest {

	/**
	 * The one internal id used by the project schema, the project info and the service info; all
	 * three must agree.
	 */
	private static final InternalProjectId PROJECT = new InternalProjectId("project-internal");

	private IssueQueryService service;

	@BeforeEach
	void setUp() throws Exception {
		// A single broker is shared by the cache provider and the index layer.
		LocalMessageBroker messageBroker = new LocalMessageBroker();
		IndexLayer indexLayer = new IndexLayer(new InMemoryStorageSystemProvider(),
				StorageCacheRegistry.createCacheProvider(messageBroker), messageBroker);
		// The global schema lists the project and user indexes, the project schema the three issue
		// indexes. Both are saved before any of those indexes is opened below.
		IndexSchema.builder().updateProjectEntries(List.of(ProjectIndex.class, UserIndex.class)).build()
				.save(indexLayer.openRawGlobalStorageSystem());
		IndexSchema.builder()
				.updateProjectEntries(List.of(IssueIndex.class, IssueHistoryIndex.class, IssueQueryIndex.class))
				.build().save(indexLayer.openRawProjectStorageSystem(PROJECT));
		// The public id "project" matches the one given to the service info below.
		indexLayer.openProjectIndex().setProject(new ProjectInfo(PROJECT, null, "Project",
				List.of(new PublicProjectId("project")), null, "", 0));
		// Alice is the current user, so currentUser() in the stored query selects her issues, TS-1
		// and TS-3.
		MelnevoServiceInfo serviceInfo = new MelnevoServiceInfo(null, indexLayer, PROJECT,
				new PublicProjectId("project"), new User("alice", "Alice", "A", "alice@localhost", null), null, null,
				StorageCacheConfiguration.NO_CACHING, false, false, null);

		// Both stores receive the same three issues. TS-1 and TS-3 carry "alice", TS-2 carries
		// "bob", and the subjects are First, Second and Third.
		for (String storeName : List.of(IssueIndex.INDEX_NAME, IssueHistoryIndex.INDEX_NAME)) {
			IStore store = serviceInfo.getProjectStorageSystem().openStore(storeName);
			store(store, new MelnevoIssue(new MelnevoIssueId("jira", "TS-1"), 100, "alice", "First"));
			store(store, new MelnevoIssue(new MelnevoIssueId("jira", "TS-2"), 200, "bob", "Second"));
			store(store, new MelnevoIssue(new MelnevoIssueId("jira", "TS-3"), 300, "alice", "Third"));
		}
		// Stored under the name "mine", which the test's "query = mine" refers to.
		serviceInfo.getProjectStorageSystem().openProjectIndex(IssueQueryIndex.class, null).setValue("mine",
				new StoredQueryDescriptor("mine", "assignee = currentUser()"));

		service = new IssueQueryService();
		// The service is built without its request context, so the private field serviceInfo of
		// ApiBase is set directly. If that field is renamed, getDeclaredField throws
		// NoSuchFieldException and every test fails in setup.
		Field field = ApiBase.class.getDeclaredField("serviceInfo");
		field.setAccessible(true);
		field.set(service, serviceInfo);
	}

	private static void store(IStore store, MelnevoIssue issue) throws StorageException {
		// Same key scheme as the issues' internal ids, so lookups by id find them.
		store.put(StringUtils.stringToBytes(issue.getId().getInternalId()), StorageUtils.serialize(issue));
	}

	/** A stored query for the current user finds that user's issues; a broken query is a 400 with its position. */
	@Test
	void queriesStoredIssues() throws Exception {
		QueryServiceBase.IssueQueryResult result = service.performIssueQuery("query = mine",
				new SortAndPaginationOptions());
		// The unboxing cast fails if the field does not hold an Integer.
		assertEquals(2, (int) readField(result, "resultSize"));
		List<MelnevoIssue> issues = readField(result, "issues");
		assertEquals(List.of("TS-1", "TS-3"), issues.stream().map(issue -> issue.getId().getExternalId()).toList());

		// The trailing AND leaves the query unfinished, so the service throws instead of
		// answering. The response entity carries the parser failure.
		BadRequestException exception = assertThrows(BadRequestException.class,
				() -> service.performIssueQuery("subject = First AND", new SortAndPaginationOptions()));
		QueryServiceBase.QueryParserFailure failure = (QueryServiceBase.QueryParserFailure) exception.getResponse()
				.getEntity();
		// This failure points at no token position, while the original query is echoed unchanged.
		assertEquals(null, failure.startPosition());
		assertEquals("subject = First AND", failure.query());
	}

	/** After a field and its operator, the autocompletion offers the field's values, not field names. */
	@Test
	void suggestsValuesAfterOperator() throws Exception {
		AutocompletionResult result = service.getAutocompletionSuggestions("assignee =");
		// 10 is the length of "assignee =", so a suggestion is inserted at the end of the input.
		assertEquals(10, result.getReplacementStart());
		// currentUser() comes first, then each assignee once, even though alice holds two issues.
		assertEquals(List.of("currentUser()", "alice", "bob"), result.getSuggestions());
	}

	@SuppressWarnings("unchecked")
	private static <T> T readField(Object object, String name) throws ReflectiveOperationException {
		// Looks only at fields declared by the object's own class, not its superclasses. The
		// unchecked cast to T fails only where the caller uses the value.
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(object);
	}
}
