/*
 * Starts one test server with the Java profile, writes commit folders for a multi-version file
 * system connector, creates project "repo" with branch analysis and runs worker jobs until its
 * repository log is filled. Every test then asks that shared server over HTTP. FIRST, SECOND and
 * FEATURE name the commit folders and are the timestamps the tests expect back. The json and
 * timestamps helpers parse the responses, and takeScheduledTriggers reads and clears the project's
 * externally scheduled triggers through the index layer.
 */
package org.solmerio.engine.service.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.solmerio.engine.service.TestServer.writeVersion;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.service.TestServer;

/**
 * Tests the branch and commit services and the commit hook of the running server on a project whose commits came in
 * through its multi-version file system connector, read by the worker jobs (behind the licence check): two commits
 * on the default branch and one on a branch "feature" that starts from the first.
 */
class RepositoryServicesTest {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	@TempDir
	static File directory;

	private static TestServer server;

	/** The commits, in their order. */
	private static final long FIRST = System.currentTimeMillis() - 3 * 86_400_000L;

	/**
	 * SECOND is one hour after FIRST and FEATURE two hours after it, so the log order is FIRST,
	 * SECOND, FEATURE. All three lie three days back, well within the one-year start date set for
	 * the branches.
	 */
	private static final long SECOND = FIRST + 3_600_000;

	private static final long FEATURE = FIRST + 7_200_000;

	@BeforeAll
	static void createProjectAndReadItsRepository() throws Exception {
		File versions = new File(directory, "versions");
		writeVersion(versions, Long.toString(FIRST), "A.java", "class A {}\n");
		// SECOND changes A.java and adds B.java, which affectedFilesOfACommit expects as EDIT and
		// ADD.
		writeVersion(versions, Long.toString(SECOND), "A.java", "class A {\n\tint x;\n}\n");
		writeVersion(versions, Long.toString(SECOND), "B.java", "class B {}\n");
		// The folder name holds the branch "feature" and the commit time FEATURE, followed by
		// FIRST, the commit the class comment says the branch starts from. It keeps A.java as in
		// FIRST and adds C.java, which the default branch never has.
		writeVersion(versions, "feature_" + FEATURE + "_" + FIRST, "A.java", "class A {}\n");
		writeVersion(versions, "feature_" + FEATURE + "_" + FIRST, "C.java", "class C {}\n");
		File data = new File(directory, "data");
		data.mkdirs();
		// Server data go to "data", apart from the "versions" folder the connector reads.
		server = TestServer.start(data);
		server.setJavaProfile();
		assertEquals(204, server.openFolder(directory).statusCode());
		// Branch pattern ".*" with start date "1 year" takes in every branch, and "Enable branch
		// analysis" is true so the feature folder is read as its own branch; "mv" is the
		// repository identifier that later names the scheduled trigger.
		assertEquals(201, server.post("api/projects", "{\"name\":\"Repo\",\"publicIds\":[\"repo\"],\"profile\":\"Java\","
				+ "\"branchingConfiguration\":{\"branchConfigurations\":[{\"branchNamePattern\":\".*\",\"startDate\":\"1 year\"}]},"
				+ "\"connectors\":[{\"type\":\"Multi-Version File System\",\"connectorIdentifierOptionName\":\"Repository identifier\","
				+ "\"options\":{\"Input directory\":\"" + versions.getAbsolutePath()
				+ "\",\"Repository identifier\":\"mv\",\"Enable branch analysis\":\"true\"}}]}").statusCode());
		// The scheduler learns of the new project asynchronously: run the jobs until the commits are read.
		for (int attempt = 0; attempt < 50
				&& "[]".equals(server.get("api/projects/repo/repository-logs").body()); attempt++) {
			// At most 50 rounds of up to 80 jobs each with 100 ms pauses, about 5 seconds of
			// sleeping in all. The loop ends as soon as the log is not "[]"; if it never fills,
			// nothing fails here and the tests fail instead.
			server.runWorkerJobs(80);
			Thread.sleep(100);
		}
	}

	@AfterAll
	static void stopServer() {
		server.close();
	}

	@Test
	void projectBranchesAreTheBranchesOfTheRepository() throws Exception {
		assertEquals("[\"default\",\"feature\"]", json("api/projects/repo/branches").get("liveBranches").toString());
		assertEquals("default", server.get("api/projects/repo/default-branch").body());
		assertTrue(json("p/repo/branches").toString().contains("\"feature\""));
	}

	@Test
	void branchesAcrossProjects() throws Exception {
		assertEquals("[\"default\",\"feature\"]", json("api/branches?projects=repo").get("liveBranches").toString());
		// the POST variant takes the projects from its form body: another project has no branch "feature"
		assertEquals(201, server.createProject("Other", "other", "Java").statusCode());
		HttpResponse<String> posted = server.send(server.request("api/branches").header("Content-Type",
				"application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString("projects=other")));
		assertEquals(200, posted.statusCode(), posted.body());
		// Project "other" has no feature branch, so the POST answer for it must not name
		// "feature".
		assertFalse(posted.body().contains("feature"), posted.body());
	}

	@Test
	void recentBranchesAreTheVisitedLiveBranches() throws Exception {
		assertEquals(204, server.post("api/projects/repo/recent-branches/feature", "").statusCode());
		// Both names are posted, but "gone" is no live branch, so only "feature" comes back.
		assertEquals(204, server.post("api/projects/repo/recent-branches/gone", "").statusCode());
		assertEquals("[\"feature\"]", json("api/projects/repo/recent-branches").toString());
	}

	@Test
	void repositoryLogListsEveryCommit() throws Exception {
		// The log spans both branches, ordered by time.
		assertEquals(List.of(FIRST, SECOND, FEATURE), timestamps(json("api/projects/repo/repository-logs")));
	}

	@Test
	void repositoryLogRangeIncludesTheBoundsOnlyIfAsked() throws Exception {
		String range = "api/projects/repo/repository-log-range?start=" + FIRST + "&end=" + FEATURE;
		// With bounds the range from FIRST to FEATURE gives FIRST and SECOND; without them only
		// SECOND; entry-count=5 with no start or end gives FIRST and SECOND.
		assertEquals(List.of(FIRST, SECOND), timestamps(json(range + "&include-bounds=true")));
		assertEquals(List.of(SECOND), timestamps(json(range)));
		assertEquals(List.of(FIRST, SECOND), timestamps(json("api/projects/repo/repository-log-range?entry-count=5")));
	}

	@Test
	void lastChangeOfAPathIsTheNewestCommitChangingIt() throws Exception {
		// A.java was last changed at SECOND; C.java exists only on feature, so it is found with
		// t=feature:HEAD, while without it the answer is 204.
		assertEquals(SECOND, json("api/projects/repo/repository/last-change/A.java").get("timestamp").asLong());
		assertEquals(FEATURE,
				json("api/projects/repo/repository/last-change/C.java?t=feature:HEAD").get("timestamp").asLong());
		assertEquals(204, server.get("api/projects/repo/repository/last-change/C.java").statusCode());
	}

	@Test
	void initialCommitIsTheFirstCommitOfTheBranch() throws Exception {
		// The first commit of feature is FEATURE itself, not FIRST.
		assertEquals(FEATURE, json("api/projects/repo/initial-commit-finder/feature:HEAD").get("timestamp").asLong());
	}

	@Test
	void commitResolverFollowsParents() throws Exception {
		assertEquals("default", json("api/projects/repo/commit-resolver/HEAD").get("branchName").asText());
		// HEADp1 resolves to FIRST, one commit back from SECOND, and HEADp2 reaches no commit and
		// gives 404.
		assertEquals(FIRST, json("api/projects/repo/commit-resolver/HEADp1").get("timestamp").asLong());
		assertEquals(404, server.get("api/projects/repo/commit-resolver/HEADp2").statusCode());
	}

	@Test
	void timestampOfARevision() throws Exception {
		assertEquals("[{\"branchName\":\"feature\",\"timestamp\":" + FEATURE + "}]",
				json("p/repo/repository-timestamp-by-revision/feature:" + FEATURE).toString());
		// A known revision gives a list with one branch and timestamp; an unknown one gives an
		// empty list, not an error.
		assertEquals("[]", json("p/repo/repository-timestamp-by-revision/unknown").toString());
	}

	/** The POST variant takes the commits from its form body, for lists too long for a URL. */
	@Test
	void affectedFilesOfACommit() throws Exception {
		List<String> files = new ArrayList<>();
		JsonNode affected = json("api/projects/repo/commits/affected-files?commit=" + SECOND);
		for (JsonNode file : affected) {
			files.add(file.get("uniformPath").asText() + " " + file.get("changeType").asText());
		}
		assertEquals(List.of("A.java EDIT", "B.java ADD"), files);
		HttpResponse<String> posted = server.send(server.request("api/projects/repo/commits/affected-files").header(
				"Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(
						"commit=" + SECOND)));
		assertEquals(200, posted.statusCode(), posted.body());
		// The form-body answer must equal the query answer as JSON trees, so field order and
		// spacing do not matter.
		assertEquals(affected, MAPPER.readTree(posted.body()));
	}

	@Test
	void commitAlertsOfACommitWithoutAlerts() throws Exception {
		// For a commit without alerts the answer is a JSON array holding one null.
		assertEquals("[null]", json("api/projects/repo/commit-alerts?commit=" + SECOND).toString());
	}

	@Test
	void commitHookSchedulesTheChangeRetrieverOfTheRepository() throws Exception {
		// A hook for a path named "other" inside the temp folder schedules nothing, and one for
		// the temp folder itself schedules the change retriever named after "mv".
		assertEquals(204, server.post("api/post-commit-hook?repository=" + directory.getAbsolutePath() + "/other", "")
				.statusCode());
		// takeScheduledTriggers clears the list, so the second check sees only what the second
		// hook call scheduled.
		assertEquals(List.of(), takeScheduledTriggers());
		assertEquals(204, server.post("api/post-commit-hook?repository=" + directory.getAbsolutePath(), "").statusCode());
		assertEquals(List.of("mv-MultiVersionFileSystemChangeRetriever"), takeScheduledTriggers());
	}

	private static List<String> takeScheduledTriggers() throws Exception {
		IndexLayer indexLayer = server.getServer().getIndexLayer();
		InternalProjectId project = new InternalProjectId(json("api/projects/repo").get("internalId").asText());
		// The list is opened by name in the project's progress index, keyed by the internal id
		// read from the project's JSON, and emptied on reading.
		return indexLayer.openProgressIndex(project).<String>createDistributedDurableList(
				"externallyScheduledTriggers", project, indexLayer.getMessageBroker()).getAllAndClear();
	}

	private static List<Long> timestamps(JsonNode entries) {
		List<Long> timestamps = new ArrayList<>();
		for (JsonNode entry : entries) {
			timestamps.add(entry.get("timestamp").asLong());
		}
		return timestamps;
	}

	private static JsonNode json(String path) throws Exception {
		String body = server.get(path).body();
		// A body that is neither array nor object, such as an empty 204 answer, fails with the
		// path and the body as message.
		assertTrue(body.startsWith("[") || body.startsWith("{"), path + ": " + body);
		return MAPPER.readTree(body);
	}
}
