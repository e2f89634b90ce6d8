/*
 * Runs the pre-commit services of a live test server against one project whose single commit is
 * read through a file system connector. The class-wide setup creates the sources, starts the
 * server, creates the project and drives worker jobs until the repository log is no longer empty.
 * All tests share that server and project. Tests that change the server's limit option restore
 * `DEFAULT_LIMITS` in a `finally` block, so no other test sees the changed limits. The helpers
 * send current and legacy uploads and read the statistics counter.
 */
package com.melnevo.service.precommit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.service.TestServer;

/**
 * Tests the pre-commit services of the running server on a project whose commit came in through its file system
 * connector.
 */
class PreCommitServicesTest {

	/**
	 * Parses the JSON answers of the upload services; shared by every test because the mapper
	 * holds no per-test state.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper();

	/**
	 * The limits put back after each test that changes them; the server answers the "1MB" given
	 * here as 1048576 bytes (1024 × 1024).
	 */
	private static final String DEFAULT_LIMITS = "{\"fileCount\":200,\"fileSize\":\"1MB\",\"timeLimit\":0}";

	/**
	 * Body of the legacy uploads: it adds E.java and deletes A.java, the one file of the
	 * repository's commit.
	 */
	private static final String LEGACY_FILES = "{\"uniformPathToContentMap\":{\"E.java\":\"class E {}\"},\"deletedUniformPaths\":[\"A.java\"]}";

	/**
	 * Static, so one temporary directory serves the whole class and holds both the sources and the
	 * server's data.
	 */
	@TempDir
	static File directory;

	private static TestServer server;

	@BeforeAll
	static void createProjectAndReadItsRepository() throws Exception {
		// A.java gives the file system connector exactly one file to read as the project's commit.
		File sources = new File(directory, "src");
		sources.mkdirs();
		Files.writeString(new File(sources, "A.java").toPath(), "public class A {\n}\n");
		// The server's data lies beside src, outside the directory that the connector reads.
		File data = new File(directory, "data");
		data.mkdirs();
		server = TestServer.start(data);
		server.setJavaProfile();
		server.openFolder(directory);
		assertEquals(201, server.post("api/projects", "{\"name\":\"Pre\",\"publicIds\":[\"pre\"],\"profile\":\"Java\","
				+ "\"branchingConfiguration\":{\"branchConfigurations\":[{\"branchNamePattern\":\".*\",\"startDate\":\"1 year\"}]},"
				+ "\"connectors\":[{\"type\":\"File System\",\"connectorIdentifierOptionName\":\"Repository identifier\","
				+ "\"options\":{\"Input directory\":\"" + sources.getAbsolutePath() + "\",\"Repository identifier\":\"fs\"}}]}")
				.statusCode());
		// The scheduler learns of the new project asynchronously: run the jobs until the commits are read.
		for (int attempt = 0; attempt < 50
				&& "[]".equals(server.get("api/projects/pre/repository-logs").body()); attempt++) {
			// At most 50 rounds of jobs with a 100 ms pause each; if the log stays "[]", the loop
			// ends without failing and the tests run anyway.
			server.runWorkerJobs(50);
			Thread.sleep(100);
		}
	}

	@AfterAll
	static void stopServer() {
		server.close();
	}

	@Test
	void serverLimitsFollowTheServerOption() throws Exception {
		// The size comes back as a byte count: "1MB" becomes 1048576.
		assertEquals("{\"fileCount\":200,\"fileSize\":1048576,\"timeLimit\":0}",
				server.get("api/pre-commit/server-limits").body());
		try {
			// "2KB" is stored and read back as 2048 bytes; the second read goes through the legacy
			// path, which gives the same JSON as the current one.
			assertEquals(204, server.put("api/options/server/precommit.limit.options",
					"{\"fileCount\":3,\"fileSize\":\"2KB\",\"timeLimit\":30}").statusCode());
			assertEquals("{\"fileCount\":3,\"fileSize\":2048,\"timeLimit\":30}",
					server.get("pre-commit-server-limits").body());
		} finally {
			// Runs even when an assertion fails, so the shared server keeps its default limits.
			server.put("api/options/server/precommit.limit.options", DEFAULT_LIMITS);
		}
	}

	@Test
	void uploadWithinTheLimitsIsRefusedWithoutLicence() throws Exception {
		// Even a refused upload answers 200, as `upload` checks; the refusal shows as a null token
		// and a licence error.
		JsonNode result = upload("{\"B.java\":\"public class B {\\n}\\n\"}");
		assertTrue(result.get("token").isNull(), result.toString());
		assertTrue(result.get("errorDetails").asText().startsWith("LICENSE CRITICAL"), result.toString());
	}

	@Test
	void uploadOverTheLimitsReportsEachViolation() throws Exception {
		try {
			// With a limit of one file of 10 bytes, the two files break the count. B.java's
			// content has 19 characters, reported as 0.019 kB. C.java has exactly 10 bytes, and no
			// assertion names it.
			server.put("api/options/server/precommit.limit.options",
					"{\"fileCount\":1,\"fileSize\":\"10B\",\"timeLimit\":0}");
			JsonNode result = upload("{\"B.java\":\"public class B {\\n}\\n\",\"C.java\":\"class C {}\"}");
			String errors = result.get("errorDetails").asText();
			assertTrue(errors.contains("* Too many files. This Pre-Commit contains 2 added or modified files"), errors);
			assertTrue(errors.contains("* File B.java is with 0.019 kB too large."), errors);
			assertTrue(result.get("token").isNull());
		} finally {
			server.put("api/options/server/precommit.limit.options", DEFAULT_LIMITS);
		}
	}

	@Test
	void resultOfAnUploadWhoseDataIsGoneIsReportedAsPurged() throws Exception {
		// The token is the Base64 form of a plain text naming a user's branch and a commit; no
		// upload is stored for it, so the result service reports the data as purged.
		String token = Base64.getEncoder()
				.encodeToString("__precommit__admin__branch__default:1".getBytes(StandardCharsets.UTF_8));
		JsonNode result = MAPPER.readTree(server.get("api/projects/pre/pre-commit3/" + token).body());
		assertEquals("Pre-commit data no longer present (might have been purged)!", result.get("errorDetails").asText());
		// Deleting the user's pre-commit data answers 204 here even though none is stored.
		assertEquals(204, server.delete("api/projects/pre/pre-commit3").statusCode());
	}

	@Test
	void statisticsCountEachUpload() throws Exception {
		// Reads the counter from the debug statistics before and after one upload; the upload is
		// refused without a licence, yet it still adds one.
		int before = startedTasks();
		upload("{\"D.java\":\"class D {}\"}");
		assertEquals(before + 1, startedTasks());
	}

	@Test
	void uploadIsAcceptedOnTheUsersBranchWhoseResultIsNotReadyBeforeItsAnalysis() throws Exception {
		// Asks for plain text, so the 202 body is the bare name of the user's pre-commit branch.
		// Its result is not ready before analysis (404), and a base commit of "default:1" is
		// refused (400).
		HttpResponse<String> response = server.send(server.request("api/projects/pre/pre-commit/HEAD")
				.header("Accept", "text/plain").header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(LEGACY_FILES)));
		assertEquals(202, response.statusCode(), response.body());
		assertEquals("__precommit__admin", response.body());
		assertEquals(404, server.get("api/projects/pre/pre-commit").statusCode());
		assertEquals(400, legacyUpload("default:1").statusCode());
	}

	@Test
	void legacyUploadAnswersOkAndPassesTheLimitViolationOn() throws Exception {
		// The legacy PUT answers 200 where the current service answers 202, and the legacy result
		// path answers 204.
		assertEquals(200, legacyUpload("HEAD").statusCode());
		assertEquals(204, server.get("p/pre/pre-commit").statusCode());
		try {
			// A limit of zero files refuses the upload's one added file; the legacy path passes
			// the violation on as status 413 with the list of violations in its body.
			server.put("api/options/server/precommit.limit.options",
					"{\"fileCount\":0,\"fileSize\":\"1MB\",\"timeLimit\":0}");
			HttpResponse<String> response = legacyUpload("HEAD");
			assertEquals(413, response.statusCode());
			assertTrue(response.body().contains("* Too many files."), response.body());
		} finally {
			server.put("api/options/server/precommit.limit.options", DEFAULT_LIMITS);
		}
	}

	/**
	 * Sends `LEGACY_FILES` to the legacy path with the base commit in the URL, for example "HEAD"
	 * or "default:1".
	 */
	private static HttpResponse<String> legacyUpload(String baseCommit) throws Exception {
		return server.send(server.request("p/pre/pre-commit/" + baseCommit).header("Accept", "text/plain")
				.PUT(HttpRequest.BodyPublishers.ofString(LEGACY_FILES)));
	}

	private static int startedTasks() throws Exception {
		// The statistics page is text; the first number before this phrase is the count. If the
		// phrase is missing, `assertTrue` fails the test rather than the parse.
		Matcher matcher = Pattern.compile("(\\d+) tasks were started since creation of the database")
				.matcher(server.get("api/debug/pre-commit-statistics").body());
		assertTrue(matcher.find());
		return Integer.parseInt(matcher.group(1));
	}

	private static JsonNode upload(String files) throws Exception {
		// Checks for 200 before parsing, so a failed request shows its body instead of a JSON
		// error.
		HttpResponse<String> response = server.put("api/projects/pre/pre-commit3", files);
		assertEquals(200, response.statusCode(), response.body());
		return MAPPER.readTree(response.body());
	}
}
