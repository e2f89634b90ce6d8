/*
 * Starts a server with one project, p1, and writes the issue TS-1 straight into the project's raw
 * issue and issue-history stores, with no commits recorded for it. The tests then call the issue
 * services: the debug update needs stored first and last commits of its issue, while churn and
 * badge of an issue without commits come back empty or with zero counts. Both tests share the
 * server and the stored issue.
 */
package com.melnevo.service.findings.badge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.http.HttpResponse;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.issue.IssueHistoryIndex;
import org.solmerio.engine.index.repository.FirstLastCommit;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.index.shared.MelnevoIssue.MelnevoIssueId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.engine.service.TestServer;
import org.solmerio.lib.commons.string.StringUtils;

import com.melnevo.index.issues.IssueIndex;

/**
 * Tests the finding churn and badge of an issue. The first commit holds no issue tracker connector, so the test
 * stores the issue as a connector would import it.
 */
class IssueFindingBadgeServiceTest {

	@TempDir
	static File directory;

	private static TestServer server;

	@BeforeAll
	static void startServer() throws Exception {
		server = TestServer.start(directory);
		server.get("api/license-info?reload=true");
		HttpResponse<String> project = server.createProject("P1", "p1", "Java (default)");
		// Any status below 300 counts as created.
		assertTrue(project.statusCode() < 300, project.body());
		IndexLayer indexLayer = server.getServer().getIndexLayer();
		// Raw storage is opened by the internal ID that the public ID p1 resolves to.
		IStorageSystem storage = indexLayer
				.openRawProjectStorageSystem(indexLayer.resolveProject(new PublicProjectId("p1")).getInternalId());
		// The issue ID is tracker/TS-1; no first or last commit is stored for it.
		MelnevoIssue issue = new MelnevoIssue(new MelnevoIssueId("tracker", "TS-1"), "subject", "alice", null, null,
				100, 100, null, false, null, Collections.emptyList(), Collections.emptyList(), (String) null);
		// The same serialized issue is put into both stores under the bytes of its internal ID.
		for (String store : new String[] { IssueIndex.INDEX_NAME, IssueHistoryIndex.INDEX_NAME }) {
			storage.openStore(store).put(StringUtils.stringToBytes(issue.getId().getInternalId()),
					StorageUtils.serialize(issue));
		}
	}

	@AfterAll
	static void stopServer() {
		server.close();
	}

	/**
	 * Sends a request that asks for SVG through its Accept header and returns the response
	 * unchecked.
	 */
	private static HttpResponse<String> svg(String path) throws Exception {
		return server.send(server.request(path).header("Accept", "image/svg+xml"));
	}

	/**
	 * A forced update of an issue's data in Jira is scheduled at the issue's last commit; an issue without commits is
	 * refused.
	 */
	@Test
	void forcedJiraUpdateNeedsCommitsOfTheIssue() throws Exception {
		// The issue-id parameter is tracker|TS-1, URL-encoded. TS-1 has no stored first or last
		// commit, so the update is refused with 400.
		assertEquals(400, server.post("api/projects/p1/debug/issue-badge-update?issue-id=tracker%7CTS-1", "")
				.statusCode());
		IndexLayer indexLayer = server.getServer().getIndexLayer();
		// Stores first and last commit only for TS-2, both from one commit on branch main at
		// timestamp 1000. TS-2 then gets 204 although no issue was stored for it.
		indexLayer.openProjectStorageSystem(indexLayer.resolveProject(new PublicProjectId("p1")).getInternalId())
				.openProjectIndex(RepositoryCommitIssueMappingIndex.class, null)
				.storeFirstAndLastCommitForIssues(Map.of(new MelnevoIssueId("tracker", "TS-2"),
						FirstLastCommit.extractFromList(List.of(new CommitDescriptor("main", 1000)))));
		assertEquals(204, server.post("api/projects/p1/debug/issue-badge-update?issue-id=tracker%7CTS-2", "")
				.statusCode());
	}

	/** An issue without commits has an empty churn and a badge of zero counts; an unknown issue is not found. */
	@Test
	void churnAndBadgeOfAnIssue() throws Exception {
		// Churn and badge paths name the issue by TS-1 alone, without its tracker.
		HttpResponse<String> churn = server.get("p/p1/issue-finding-churn/TS-1");
		assertEquals(200, churn.statusCode(), churn.body());
		assertTrue(churn.body().contains("\"addedFindings\":[]"), churn.body());
		HttpResponse<String> badge = svg("api/projects/p1/issues/TS-1/findings-badge");
		assertEquals(200, badge.statusCode(), badge.body());
		// A badge of zero counts still holds a text element showing 0.
		assertTrue(badge.body().startsWith("<svg") && badge.body().contains(">0<"), badge.body());
		// The legacy badge path must return exactly the same SVG.
		assertEquals(badge.body(), svg("p/p1/issue-finding-badge.svg/TS-1").body());
		// TS-9 was never stored, so its badge is not found.
		assertEquals(404, svg("api/projects/p1/issues/TS-9/findings-badge").statusCode());
	}
}
