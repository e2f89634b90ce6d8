/*
 * Sets up one server and one analysed file system project, then adds issues by hand and runs the
 * tests against its HTTP endpoints. The setup writes a single Java source and creates project "fs"
 * on it. It then runs worker jobs until branch "default" exists and reads the timestamp of the
 * first repository log entry. Next it writes three issues, chained by parent, straight into the
 * raw issue stores, and maps that commit to TS-2 in the commit-issue index. The tests only read,
 * and they rely on this shared state built once in the class setup.
 */
package com.melnevo.service.issues;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnevo.index.issues.IssueIndex;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.issue.IssueHistoryIndex;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.index.shared.MelnevoIssue.MelnevoIssueId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.engine.service.TestServer;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * The issues of a project with a file system connector, linked to its analysed commit: their hierarchy, the files
 * their commits changed and the treemap of the files by the number of issues that changed them. The first commit holds no issue tracker connector, so the test stores the issues and the
 * commit's issue as a connector would import them.
 */
class IssueCodeLinksTest {

	/**
	 * Static so that the class-level setup and every test share one directory, which holds both
	 * the sources and the server data.
	 */
	@TempDir
	static File directory;

	private static TestServer server;

	@BeforeAll
	static void startServerWithAnalysedProject() throws Exception {
		// Input folder of the file system connector; the server data goes into a sibling folder.
		File sources = new File(directory, "sources");
		sources.mkdirs();
		// The only source file, so the affected files and the treemap each have exactly one entry,
		// Shop.java.
		Files.writeString(new File(sources, "Shop.java").toPath(), "class Shop {\n\tint a;\n}\n");
		File data = new File(directory, "server");
		data.mkdirs();
		server = TestServer.start(data);
		// The project created below names the profile "Java (default)".
		assertEquals(200, server.createDefaultProfiles().statusCode());
		// Opens the temp directory to the server; the connector's input folder lies inside it.
		assertEquals(204, server.openFolder(directory).statusCode());
		assertEquals(201, server.createFileSystemProject("fs", "Java (default)", sources, "files", false).statusCode());
		// Polls at most 40 times, sleeping one second after each round of worker jobs, until the
		// branch list names "default". If it never does, the loop ends quietly and the later
		// assertions fail instead.
		for (int second = 0; second < 40 && !server.get("api/projects/fs/branches").body().contains("default"); second++) {
			server.runWorkerJobs(20);
			Thread.sleep(1000);
		}
		// One more round, so that jobs queued after the branch appeared also run.
		server.runWorkerJobs(20);
		JsonNode logs = new ObjectMapper().readTree(server.get("api/projects/fs/repository-logs").body());
		// This timestamp is the commit that the issue mapping below points at.
		long commit = logs.get(0).get("timestamp").asLong();

		IndexLayer indexLayer = server.getServer().getIndexLayer();
		InternalProjectId project = indexLayer.resolveProject(new PublicProjectId("fs")).getInternalId();
		// The raw storage system gives plain stores by name, so issues can be written without a
		// connector.
		IStorageSystem storage = indexLayer.openRawProjectStorageSystem(project);
		// The parent chain is TS-1 as the root, TS-2 below it and TS-3 below TS-2.
		for (MelnevoIssue issue : new MelnevoIssue[] { issue("TS-1", null), issue("TS-2", "TS-1"),
				issue("TS-3", "TS-2") }) {
			// The same serialized issue goes into both stores, keyed by the bytes of its internal
			// id, such as "tracker|TS-1".
			for (String store : new String[] { IssueIndex.INDEX_NAME, IssueHistoryIndex.INDEX_NAME }) {
				storage.openStore(store).put(StringUtils.stringToBytes(issue.getId().getInternalId()),
						StorageUtils.serialize(issue));
			}
		}
		SetMap<CommitDescriptor, MelnevoIssueId> commitIssues = new SetMap<>();
		// Only TS-2 is linked to a commit, so only TS-2 has affected files.
		commitIssues.add(new CommitDescriptor("default", commit), new MelnevoIssueId("tracker", "TS-2"));
		indexLayer.openProjectStorageSystem(project).openProjectIndex(RepositoryCommitIssueMappingIndex.class, null)
				.addRelations(commitIssues);
	}

	@AfterAll
	static void stopServer() {
		server.close();
	}

	private static MelnevoIssue issue(String id, String parent) {
		// Only TS-2 is assigned to bob, so the query "assignee = bob" selects exactly the linked
		// issue. TS-1 and TS-3 belong to alice and have no commits.
		return new MelnevoIssue(new MelnevoIssueId("tracker", id), "subject of " + id, id.equals("TS-2") ? "bob" : "alice",
				null, null, 100, 100, "open", false, null, Collections.emptyList(), Collections.emptyList(), parent);
	}

	/** The hierarchy of an issue starts at its root, with the path from the root down to the issue. */
	@Test
	void hierarchyFromTheRoot() throws Exception {
		// %7C is the "|" that separates the connector id from the external id.
		HttpResponse<String> response = server.get("api/projects/fs/issues/tracker%7CTS-3/hierarchy");
		assertEquals(200, response.statusCode(), response.body());
		JsonNode hierarchy = new ObjectMapper().readTree(response.body());
		assertEquals("TS-1", hierarchy.get("id").get("externalId").asText());
		// The path holds TS-3's parent and then the root, not TS-3 itself.
		assertEquals("[\"tracker|TS-2\",\"tracker|TS-1\"]", hierarchy.get("pathToIssueOfInterest").toString());
		// TS-3 lies two levels down: root TS-1, then child TS-2, then its child TS-3.
		assertEquals("TS-3", hierarchy.get("children").get(0).get("children").get(0).get("id").get("externalId").asText());
		assertEquals(404, server.get("api/projects/fs/issues/tracker%7CTS-9/hierarchy").statusCode());
	}

	/** The files changed by the commits of an issue are its affected files; an issue without commits has none. */
	@Test
	void affectedFilesOfTheIssuesCommits() throws Exception {
		HttpResponse<String> response = server.get("api/projects/fs/issues/tracker%7CTS-2/affected-files");
		assertEquals(200, response.statusCode(), response.body());
		JsonNode files = new ObjectMapper().readTree(response.body());
		assertEquals(1, files.size(), response.body());
		assertEquals("Shop.java", files.get(0).get("uniformPath").asText());
		// Shop.java was never removed from the sources, so it is still present at the head.
		assertTrue(files.get(0).get("isFileOnHead").asBoolean());
		// A known issue without commits answers an empty array, while the unknown TS-9 answers
		// 404.
		assertEquals("[]", server.get("api/projects/fs/issues/tracker%7CTS-1/affected-files").body());
		assertEquals(404, server.get("api/projects/fs/issues/tracker%7CTS-9/affected-files").statusCode());
	}

	/** The issue treemap counts, per file, the issues of the query whose commits changed it. */
	@Test
	void treemapCountsTheIssuesOfTheQuery() throws Exception {
		// An empty uniform-path asks for the treemap of the root. The URL-encoded query is
		// appended to this prefix.
		String treemap = "api/projects/fs/issues/treemap?uniform-path=&area-metric=1&width=100&height=100&query=";
		// Decodes to "assignee = bob".
		HttpResponse<String> linked = server.get(treemap + "assignee%20%3D%20bob");
		assertEquals(200, linked.statusCode(), linked.body());
		JsonNode file = new ObjectMapper().readTree(linked.body()).get("children").get(0);
		assertEquals("Shop.java", file.get("uniformPath").asText());
		// One issue of the query, TS-2, changed Shop.java.
		assertEquals("1.0", file.get("tooltip").asText());
		JsonNode unlinked = new ObjectMapper().readTree(server.get(treemap + "assignee%20%3D%20alice").body());
		// Shop.java still appears as a child, but neither of alice's issues changed it.
		assertEquals("0.0", unlinked.get("children").get(0).get("tooltip").asText());
	}
}
