package com.melnevo.service.precommit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.index.configuration.analyses.StructuringConfiguration;
import org.solmerio.engine.index.run.scheduling.PeriodicSchedulingData;
import org.solmerio.engine.service.TestServer;

/**
 * The pre-commit analysis of uploaded changes on a project whose commit came in through its file system connector:
 * the worker jobs (behind the licence check) analyse the upload on the user's pre-commit branch, and the result lists
 * the findings the upload adds to the base commit.
 */
class PreCommitAnalysisTest {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private static final String FLAT = "class Shop {\n\tvoid m(int a) {\n\t\ta++;\n\t}\n}\n";

	private static final String NESTED = "class Shop {\n\tvoid m(int a) {\n\t\tif (a > 0) {\n\t\t\tif (a > 1) {\n"
			+ "\t\t\t\tif (a > 2) {\n\t\t\t\t\tif (a > 3) {\n\t\t\t\t\t\ta++;\n\t\t\t\t\t}\n\t\t\t\t}\n\t\t\t}\n\t\t}\n"
			+ "\t}\n}\n";

	@TempDir
	static File directory;

	private static TestServer server;

	@BeforeAll
	static void createProjectAndReadItsRepository() throws Exception {
		File sources = new File(directory, "sources");
		sources.mkdirs();
		File file = new File(sources, "Shop.java");
		Files.writeString(file.toPath(), FLAT);
		Files.setLastModifiedTime(file.toPath(), FileTime.fromMillis(1_000_000));
		File data = new File(directory, "server");
		data.mkdirs();
		server = TestServer.start(data);
		assertEquals(200, server.createDefaultProfiles().statusCode());
		assertEquals(204, server.openFolder(directory).statusCode());
		assertEquals(201, server.createFileSystemProject("fs", "Java (default)", sources, "files", true).statusCode());
		long tick = PeriodicSchedulingData.TICK_INTERVAL_SECONDS * 1000L;
		long wait = tick - System.currentTimeMillis() % tick;
		if (wait < 1_000) {
			wait += tick;
		}
		Thread.sleep(wait + 100);
		server.runWorkerJobs(100);
		assertEquals(1, MAPPER.readTree(server.get("api/projects/fs/repository-logs").body()).size());
	}

	@AfterAll
	static void stopServer() {
		server.close();
	}

	/**
	 * An upload that nests the method deeply is staged, analysed by the worker jobs on the user's pre-commit branch
	 * and answered (also by the legacy endpoint) with the nesting finding as added; the default branch keeps its
	 * file.
	 */
	@Test
	void uploadedChangeIsAnalysedAndItsAddedFindingsAreTheResult() throws Exception {
		upload(NESTED);
		String staging = server.get("api/projects/fs/debug/pre-commit-staging").body();
		assertTrue(staging.contains("user: admin") && staging.contains("files new/changed/deleted: 0/1/0"), staging);
		assertEquals(404, server.get("api/projects/fs/pre-commit").statusCode());

		server.runWorkerJobs(100);
		JsonNode added = result().get("addedFindings");
		assertEquals(1, added.size(), added.toString());
		assertEquals(StructuringConfiguration.NESTING_DEPTH_TYPE_ID, added.get(0).get("typeId").asText());
		assertEquals(added, MAPPER.readTree(server.get("p/fs/pre-commit").body()).get("addedFindings"));
		assertEquals(FLAT, MAPPER.readTree(server.get("api/projects/fs/content?uniform-path=Shop.java&t=default:HEAD")
				.body()).get("text").asText());
	}

	/**
	 * A new upload replaces the user's previous one (whose branch is rolled back): one that changes nothing has no
	 * added findings, and a new file of the profile's language is analysed too. Clearing the staged uploads withdraws
	 * the result.
	 */
	@Test
	void newUploadReplacesThePreviousOne() throws Exception {
		upload(NESTED);
		server.runWorkerJobs(100);
		upload(FLAT);
		server.runWorkerJobs(100);
		assertEquals("[]", result().get("addedFindings").toString());

		server.send(server.request("api/projects/fs/pre-commit/HEAD").header("Accept", "text/plain")
				.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(
						"{\"uniformPathToContentMap\":{\"Deep.java\":" + MAPPER.writeValueAsString(NESTED)
								+ "},\"deletedUniformPaths\":[\"Shop.java\"]}")));
		server.runWorkerJobs(100);
		JsonNode added = result().get("addedFindings");
		assertEquals(1, added.size(), added.toString());
		assertEquals("Deep.java", added.get(0).get("location").get("uniformPath").asText(), added.toString());
		String staging = server.get("api/projects/fs/debug/pre-commit-staging").body();
		assertTrue(staging.contains("files new/changed/deleted: 1/0/1"), staging);

		// without its staged upload, the analysed branch is no result any more
		assertEquals(204, server.delete("api/projects/fs/debug/pre-commit-staging").statusCode());
		assertEquals("", server.get("api/projects/fs/debug/pre-commit-staging").body());
		assertEquals(404, server.get("api/projects/fs/pre-commit").statusCode());
	}

	private static void upload(String content) throws Exception {
		HttpResponse<String> response = server.send(server.request("api/projects/fs/pre-commit/HEAD")
				.header("Accept", "text/plain").header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString("{\"uniformPathToContentMap\":{\"Shop.java\":"
						+ MAPPER.writeValueAsString(content) + "},\"deletedUniformPaths\":[]}")));
		assertEquals(202, response.statusCode(), response.body());
	}

	private static JsonNode result() throws Exception {
		HttpResponse<String> result = server.get("api/projects/fs/pre-commit");
		assertEquals(200, result.statusCode(), result.body());
		return MAPPER.readTree(result.body());
	}
}
