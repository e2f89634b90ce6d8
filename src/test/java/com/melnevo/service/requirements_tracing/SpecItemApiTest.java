/*
 * Checks the listing, query, code reference and cleanup endpoints for spec items of project p1, on
 * one server that all tests share. Setup copies the default Java analysis profile under a new
 * name, creates the project on it and runs worker jobs. Spec items are then written straight into
 * the project's raw storage, into the spec item index and its history index alike. Each test
 * stores them again first, because the cleanup test empties those stores and the tests run in no
 * fixed order.
 */
package com.melnevo.service.requirements_tracing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevo.index.requirements_tracing.index.SpecItemHistoryIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemIndex;
import com.melnevo.index.requirements_tracing.model.SpecItem;

import java.io.File;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.shared.MelnevoIssue.MelnevoIssueId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.engine.service.TestServer;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Tests the specification item endpoints of a project. The first commit holds no requirements management connector
 * that imports spec items, so the test stores them as a connector would.
 */
class SpecItemApiTest {

	@TempDir
	static File directory;

	private static TestServer server;

	@BeforeAll
	static void startServer() throws Exception {
		server = TestServer.start(directory);
		// Reloads the licence information on the server before the profile and project are set up.
		server.get("api/license-info?reload=true");
		// The default profile is fetched as JSON and posted again with only its name swapped,
		// giving the project a profile named Mine with the same settings.
		String profile = server.get("api/analysis-profiles/Java%20(default)").body();
		server.post("api/analysis-profiles", profile.replace("\"name\":\"Java (default)\"", "\"name\":\"Mine\""));
		HttpResponse<String> project = server.createProject("P1", "p1", "Mine");
		// Any status below 300 counts as created; the body goes into the failure message.
		assertTrue(project.statusCode() < 300, project.body());
		server.runWorkerJobs(20);
	}

	@AfterAll
	static void stopServer() {
		server.close();
	}

	/**
	 * Writes two items, REQ-1 with status open and no parent and REQ-2 with status done under
	 * REQ-1, to both spec item stores; each is keyed by the bytes of its internal id string, so
	 * every call writes under the same two keys.
	 */
	private static void storeSpecItems() throws Exception {
		IndexLayer indexLayer = server.getServer().getIndexLayer();
		// The public id p1 is resolved to the project's internal id, and the raw storage system is
		// opened with that.
		IStorageSystem storage = indexLayer
				.openRawProjectStorageSystem(indexLayer.resolveProject(new PublicProjectId("p1")).getInternalId());
		MelnevoIssueId parent = new MelnevoIssueId("reqs", "REQ-1");
		for (SpecItem item : new SpecItem[] { specItem(parent, "open", null), specItem(new MelnevoIssueId("reqs", "REQ-2"), "done", parent) }) {
			for (String store : new String[] { SpecItemIndex.INDEX_NAME, SpecItemHistoryIndex.INDEX_NAME }) {
				storage.openStore(store).put(StringUtils.stringToBytes(item.getId().getInternalId()),
						StorageUtils.serialize(item));
			}
		}
	}

	/**
	 * Builds a spec item with the given id, status and parent; the subject comes from the external
	 * id, e.g. REQ-2 gives "subject of REQ-2", and every list argument is empty.
	 */
	private static SpecItem specItem(MelnevoIssueId id, String status, MelnevoIssueId parent) {
		return new SpecItem(id, "subject of " + id.getExternalId(), "alice", "bob", "", 100, 100, status, false, null,
				List.of(), List.of(), parent, null, List.of(), List.of(), List.of(), List.of());
	}

	/** The spec items are listed and queried; a broken query is a bad request. */
	@Test
	void specItemsListedAndQueried() throws Exception {
		storeSpecItems();
		HttpResponse<String> items = server.get("api/projects/p1/spec-items");
		assertEquals(200, items.statusCode(), items.body());
		assertTrue(items.body().contains("REQ-1") && items.body().contains("REQ-2"), items.body());
		// Only REQ-2 has status done, so the query must report one result; the doubled operator
		// below cannot be parsed and is answered with 400.
		HttpResponse<String> query = server.get("api/projects/p1/spec-item-query?query="
				+ URLEncoder.encode("status = done", StandardCharsets.UTF_8));
		assertEquals(200, query.statusCode(), query.body());
		assertTrue(query.body().contains("\"resultSize\":1") && query.body().contains("REQ-2"), query.body());
		assertEquals(400, server.get("api/projects/p1/spec-item-query?query="
				+ URLEncoder.encode("status = = ", StandardCharsets.UTF_8)).statusCode());
	}

	/** The code references at a time before the spec items were created list none of them. */
	@Test
	void codeReferencesBeforeCreationListNoSpecItems() throws Exception {
		storeSpecItems();
		// t=50 lies below the 100 given to every stored item, so none of them is listed.
		HttpResponse<String> references = server.get("api/projects/p1/spec-items/code-references?query=&t=50");
		assertEquals(200, references.statusCode(), references.body());
		assertTrue(references.body().contains("\"specItems\":[]"), references.body());
	}

	/** The cleanup empties the spec item indexes once the worker ran its job. */
	@Test
	void cleanupEmptiesSpecItems() throws Exception {
		storeSpecItems();
		// The endpoint answers 204 at once; the emptying happens in a worker job, which has to run
		// before the list reads as an empty JSON array.
		assertEquals(204, server.post("api/projects/p1/debug/cleanup-spec-items", "").statusCode());
		server.runWorkerJobs(10);
		assertEquals("[]", server.get("api/projects/p1/spec-items").body());
	}
}
