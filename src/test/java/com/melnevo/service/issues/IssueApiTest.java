package com.melnevo.service.issues;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevo.index.issues.IssueIndex;

import java.io.File;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.issue.IssueHistoryIndex;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.index.shared.MelnevoIssue.MelnevoIssueId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.engine.service.TestServer;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Tests the issue endpoints of a project. The first commit holds no issue tracker connector, so the test stores the
 * issues, and the issues named by commit messages, as a connector would import them.
 */
class IssueApiTest {

	@TempDir
	static File directory;

	private static TestServer server;

	@BeforeAll
	static void startServer() throws Exception {
		server = TestServer.start(directory);
		server.get("api/license-info?reload=true");
		String profile = server.get("api/analysis-profiles/Java%20(default)").body();
		server.post("api/analysis-profiles", profile.replace("\"name\":\"Java (default)\"", "\"name\":\"Mine\""));
		HttpResponse<String> project = server.createProject("P1", "p1", "Mine");
		assertTrue(project.statusCode() < 300, project.body());
		IndexLayer indexLayer = server.getServer().getIndexLayer();
		IStorageSystem storage = indexLayer
				.openRawProjectStorageSystem(indexLayer.resolveProject(new PublicProjectId("p1")).getInternalId());
		for (MelnevoIssue issue : new MelnevoIssue[] { issue("TS-1", "alice", 100, false),
				issue("TS-2", "bob", 200, true), issue("TS-3", "alice", 300, false) }) {
			for (String store : new String[] { IssueIndex.INDEX_NAME, IssueHistoryIndex.INDEX_NAME }) {
				storage.openStore(store).put(StringUtils.stringToBytes(issue.getId().getInternalId()),
						StorageUtils.serialize(issue));
			}
		}
		SetMap<CommitDescriptor, MelnevoIssueId> commitIssues = new SetMap<>();
		commitIssues.add(new CommitDescriptor("main", 1000), new MelnevoIssueId("tracker", "TS-1"));
		commitIssues.add(new CommitDescriptor("main", 1000), new MelnevoIssueId("tracker", "TS-2"));
		commitIssues.add(new CommitDescriptor("main", 2000), new MelnevoIssueId("tracker", "TS-9"));
		indexLayer.openProjectStorageSystem(indexLayer.resolveProject(new PublicProjectId("p1")).getInternalId())
				.openProjectIndex(RepositoryCommitIssueMappingIndex.class, null).addRelations(commitIssues);
	}

	@AfterAll
	static void stopServer() {
		server.close();
	}

	private static MelnevoIssue issue(String id, String assignee, long created, boolean closed) {
		return new MelnevoIssue(new MelnevoIssueId("tracker", id), "subject of " + id, assignee, null, null, created,
				created, null, closed, null, Collections.emptyList(), Collections.emptyList(), (String) null);
	}

	private static String query(String query) {
		return URLEncoder.encode(query, StandardCharsets.UTF_8);
	}

	/** The issues are listed, read singly, and an unknown issue is not found. */
	@Test
	void issuesAreListedAndRead() throws Exception {
		HttpResponse<String> issues = server.get("api/projects/p1/issues");
		assertEquals(200, issues.statusCode(), issues.body());
		assertTrue(issues.body().contains("TS-1") && issues.body().contains("TS-3"), issues.body());
		HttpResponse<String> single = server.get("api/projects/p1/issues/tracker%7CTS-2");
		assertEquals(200, single.statusCode(), single.body());
		assertTrue(single.body().contains("subject of TS-2"), single.body());
		assertEquals(404, server.get("api/projects/p1/issues/tracker%7CTS-9").statusCode());
	}

	/** An issue query returns the matching issues, and its trend counts them over their creation times. */
	@Test
	void issueQueryAndTrend() throws Exception {
		HttpResponse<String> result = server.get("api/projects/p1/issue-query?query=" + query("closed = false"));
		assertEquals(200, result.statusCode(), result.body());
		assertTrue(result.body().contains("\"resultSize\":2") && !result.body().contains("TS-2"), result.body());
		HttpResponse<String> trend = server.get("api/projects/p1/issue-query/trend?query=" + query("assignee = alice"));
		assertEquals(200, trend.statusCode(), trend.body());
		assertTrue(trend.body().contains("1.0") && trend.body().contains("2.0"), trend.body());
		assertEquals(200, server.get("api/projects/p1/issue-query/trend").statusCode());
	}

	/** A broken query is a bad request that points at the faulty token, and validation rejects it. */
	@Test
	void brokenQueryIsRefused() throws Exception {
		HttpResponse<String> broken = server.get("api/projects/p1/issue-query?query=" + query("status = = "));
		assertEquals(400, broken.statusCode(), broken.body());
		assertTrue(broken.body().contains("\"startPosition\":9"), broken.body());
		assertEquals("false", server.get("api/projects/p1/issue-query/validation?query=" + query("status = = ")).body());
		assertEquals("true", server.get("api/projects/p1/issue-query/validation?query=" + query("closed = true")).body());
	}

	/**
	 * The issues named by the messages of commits are answered per commit: those stored, none for a commit whose issues
	 * are unknown, and null for a commit without issues.
	 */
	@Test
	void commitIssues() throws Exception {
		HttpResponse<String> issues = server.send(server.request("api/projects/p1/commit-issues")
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString("commit=main:1000&commit=main:2000&commit=main:3000")));
		assertEquals(200, issues.statusCode(), issues.body());
		String[] perCommit = issues.body().split("\\],\\[|\\],null");
		assertTrue(perCommit[0].contains("subject of TS-1") && perCommit[0].contains("subject of TS-2"), issues.body());
		assertTrue(issues.body().endsWith(",[],null]"), issues.body());
	}

	/** The issues of a query are exported as CSV, one row per issue after the header, and as JSON. */
	@Test
	void issuesExport() throws Exception {
		HttpResponse<String> csv = server.get("api/projects/p1/issue-query/with-tga/export/CSV?query="
				+ query("assignee = alice"));
		assertEquals(200, csv.statusCode(), csv.body());
		String[] rows = csv.body().split("\n");
		assertEquals(3, rows.length, csv.body());
		assertTrue(rows[0].startsWith("\"Issue ID\";\"Subject\""), rows[0]);
		assertTrue(csv.body().contains("\"subject of TS-1\"") && csv.body().contains("\"subject of TS-3\""), csv.body());
		HttpResponse<String> json = server.get("api/projects/p1/issue-query/with-tga/export/JSON?query="
				+ query("closed = true"));
		assertEquals(200, json.statusCode(), json.body());
		assertTrue(json.body().contains("\"Subject\":\"subject of TS-2\"") && !json.body().contains("TS-1"),
				json.body());
	}

	/** The deprecated issue metrics route and its legacy form store issue queries that are listed with the others. */
	@Test
	void issueMetricsStoreQueries() throws Exception {
		assertEquals(204, server.post("api/projects/p1/issues/metrics", "{\"name\":\"m1\",\"query\":\"closed = false\"}")
				.statusCode());
		HttpResponse<String> legacy = server.put("p/p1/issue-metrics", "{\"name\":\"m2\",\"query\":\"closed = true\"}");
		assertEquals(200, legacy.statusCode(), legacy.body());
		String queries = server.get("api/projects/p1/issues/queries").body();
		assertTrue(queries.contains("{\"name\":\"m1\",\"query\":\"closed = false\"}")
				&& queries.contains("{\"name\":\"m2\",\"query\":\"closed = true\"}"), queries);
	}

	/** The issue query with test gap data answers the matching issues; the filter for changes drops those without. */
	@Test
	void issueQueryWithTga() throws Exception {
		HttpResponse<String> result = server.get("api/projects/p1/issue-query/with-tga?query=" + query("assignee = alice"));
		assertEquals(200, result.statusCode(), result.body());
		assertTrue(result.body().contains("\"resultSize\":2") && result.body().contains("\"tgaSummary\"")
				&& result.body().contains("TS-3"), result.body());
		HttpResponse<String> withChanges = server.get("api/projects/p1/issue-query/with-tga?query="
				+ query("assignee = alice") + "&tga-filter=ONLY_WITH_CHANGES");
		assertTrue(withChanges.body().contains("\"resultSize\":0"), withChanges.body());
	}
}
