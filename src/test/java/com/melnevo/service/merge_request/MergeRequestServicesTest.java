/*
 * Sets up one server shared by all tests, with a project read from a folder of versions through a
 * multi-version file system connector with branch analysis on. The tests then query the merge
 * request endpoints for merging the feature commit into the second commit. Each test reads JSON or
 * SVG answers for the same source and target query and changes no server data.
 */
package com.melnevo.service.merge_request;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.solmerio.engine.service.TestServer.writeVersion;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.service.TestServer;

/**
 * Tests the services of a proposed merge of a branch, on a project whose commits came in through its multi-version
 * file system connector: the branch "feature" starts from the first commit of the default branch, which has a second
 * commit.
 */
class MergeRequestServicesTest {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	/**
	 * Three days before now, inside the "1 year" start date of the branch configuration; with now
	 * at 1,000,000,000,000 ms this gives 999,740,800,000.
	 */
	private static final long FIRST = System.currentTimeMillis() - 3 * 86_400_000L;

	private static final long SECOND = FIRST + 3_600_000;

	/**
	 * Two hours after FIRST and so one hour after SECOND: the feature commit is the newest of the
	 * three, yet the merge base the tests expect is FIRST.
	 */
	private static final long FEATURE = FIRST + 7_200_000;

	private static final String MERGE = "?source=feature:" + FEATURE + "&target=" + SECOND;

	@TempDir
	static File directory;

	private static TestServer server;

	@BeforeAll
	static void createProjectAndReadItsRepository() throws Exception {
		File versions = new File(directory, "versions");
		writeVersion(versions, Long.toString(FIRST), "A.java", "class A {}\n");
		writeVersion(versions, Long.toString(SECOND), "A.java", "class A {\n\tint x;\n}\n");
		// The feature version's name holds both FEATURE and FIRST, and its A.java equals FIRST's,
		// so the only change on the branch is the new C.java written next.
		writeVersion(versions, "feature_" + FEATURE + "_" + FIRST, "A.java", "class A {}\n");
		writeVersion(versions, "feature_" + FEATURE + "_" + FIRST, "C.java", "class C {}\n");
		File data = new File(directory, "data");
		data.mkdirs();
		server = TestServer.start(data);
		server.setJavaProfile();
		server.openFolder(directory);
		assertEquals(201, server.post("api/projects", "{\"name\":\"Merge\",\"publicIds\":[\"merge\"],\"profile\":\"Java\","
				+ "\"branchingConfiguration\":{\"branchConfigurations\":[{\"branchNamePattern\":\".*\",\"startDate\":\"1 year\"}]},"
				+ "\"connectors\":[{\"type\":\"Multi-Version File System\",\"connectorIdentifierOptionName\":\"Repository identifier\","
				+ "\"options\":{\"Input directory\":\"" + versions.getAbsolutePath()
				+ "\",\"Repository identifier\":\"mv\",\"Enable branch analysis\":\"true\"}}]}").statusCode());
		// The scheduler learns of the new project asynchronously: run the jobs until the commits are read.
		for (int attempt = 0; attempt < 50
				&& "[]".equals(server.get("api/projects/merge/repository-logs").body()); attempt++) {
			// The loop runs at most 50 rounds of 80 worker jobs and a 100 ms pause; if the log is
			// still empty after that, setup does not fail here and the tests fail on their own
			// assertions.
			server.runWorkerJobs(80);
			Thread.sleep(100);
		}
	}

	@AfterAll
	static void stopServer() {
		server.close();
	}

	@Test
	void parentInfoNamesTheMergeBase() throws Exception {
		JsonNode info = json("api/projects/merge/merge-requests/parent-info" + MERGE);
		assertEquals(FIRST, info.get("mergeBase").get("timestamp").asLong());
		assertEquals("default", info.get("mergeBase").get("branchName").asText());
		JsonNode mergeBaseOnly = json("api/projects/merge/merge-requests/parent-info" + MERGE + "&merge-base-only=true");
		assertEquals(info.get("mergeBase"), mergeBaseOnly.get("mergeBase"));
		assertEquals(true, mergeBaseOnly.get("fullMergeParentInfo").isNull());
	}

	@Test
	void repositoryChurnListsTheCommitsOfTheSourceOnly() throws Exception {
		// Only FEATURE is listed: FIRST is shared with the target and SECOND lies only on the
		// default branch.
		JsonNode entries = json("api/projects/merge/merge-requests/repository-churn" + MERGE).get("logEntries");
		assertEquals(1, entries.size());
		assertEquals(FEATURE, entries.get(0).get("timestamp").asLong());
	}

	@Test
	void findingChurnOfTheMergeAndItsBadges() throws Exception {
		JsonNode delta = json("api/projects/merge/merge-requests/finding-churn" + MERGE);
		assertEquals("[]", delta.get("addedFindings").toString());
		assertEquals("[]", delta.get("removedFindings").toString());
		for (String badge : List.of("api/projects/merge/merge-requests/finding-churn/badge" + MERGE,
				"p/merge/finding-merge-request-badge.svg" + MERGE)) {
			String svg = server.send(server.request(badge).header("Accept", "image/svg+xml")).body();
			assertTrue(svg.startsWith("<svg") && svg.contains("aria-label=\"findings\""), svg);
		}
	}

	/** The project keeps voting records; none was cast, so the debug dump is empty. */
	@Test
	void votingRecordsOfTheProjectAreListed() throws Exception {
		var response = server
				.send(server.request("api/projects/merge/debug/voting-records").header("Accept", "text/plain"));
		assertEquals(200, response.statusCode(), response.body());
		assertEquals("", response.body());
	}

	/**
	 * Parses the body without checking the status code, so an error answer shows up as a failed
	 * field assertion in the caller.
	 */
	private static JsonNode json(String path) throws Exception {
		return MAPPER.readTree(server.get(path).body());
	}
}
