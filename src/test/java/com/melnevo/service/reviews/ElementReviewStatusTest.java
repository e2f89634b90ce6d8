package com.melnevo.service.reviews;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.service.TestServer;

/**
 * The review status of files from the running server, on a project with a file system connector: uploaded statuses
 * take effect once the worker jobs (behind the licence check) ran.
 */
class ElementReviewStatusTest {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	@TempDir
	static File directory;

	private static TestServer server;

	@BeforeAll
	static void startServerWithAnalysedProject() throws Exception {
		File sources = new File(directory, "sources");
		sources.mkdirs();
		Files.writeString(new File(sources, "Shop.java").toPath(), "class Shop {\n\tint a;\n}\n");
		Files.writeString(new File(sources, "Cart.java").toPath(), "class Cart {\n\tint b;\n}\n");
		File data = new File(directory, "server");
		data.mkdirs();
		server = TestServer.start(data);
		assertEquals(200, server.createDefaultProfiles().statusCode());
		assertEquals(204, server.openFolder(directory).statusCode());
		assertEquals(201, server.createFileSystemProject("fs", "Java (default)", sources, "files", false).statusCode());
		runJobsUntil(() -> server.get("api/projects/fs/branches").body().contains("default"));
	}

	@AfterAll
	static void stopServer() {
		server.close();
	}

	/**
	 * A status set for a file is read back once processed, with its user; a second one, set without a commit,
	 * replaces it.
	 */
	@Test
	void setStatusIsReadBack() throws Exception {
		assertEquals("NONE", status("Shop.java").get("status").asText());
		assertEquals(204, set("Shop.java", "REVIEWED").statusCode());
		runJobsUntil(() -> status("Shop.java").get("status").asText().equals("REVIEWED"));
		JsonNode reviewed = status("Shop.java");
		assertEquals("admin", reviewed.get("lastChangeUser").asText());
		assertTrue(reviewed.get("timestamp").asLong() > 0);

		// without a commit, the status is set on the default branch
		assertEquals(204, server.post("api/projects/fs/Shop.java/review-status", "{\"reviewStatus\":\"REWORK\"}")
				.statusCode());
		runJobsUntil(() -> status("Shop.java").get("status").asText().equals("REWORK"));
		assertEquals("NONE", status("Cart.java").get("status").asText());
	}

	/** A status set at or before the project's review baseline is ignored; a path that is no code has no status. */
	@Test
	void baselineHidesOlderStatusesAndNonCodePathsHaveNone() throws Exception {
		assertEquals(204, set("Cart.java", "REVIEWED").statusCode());
		runJobsUntil(() -> status("Cart.java").get("status").asText().equals("REVIEWED"));
		long timestamp = status("Cart.java").get("timestamp").asLong();
		HttpResponse<String> option = server.put("api/projects/fs/options/code-review.baseline",
				"{\"baseline\":" + timestamp + "}");
		assertEquals(204, option.statusCode(), option.body());
		assertEquals("NONE", status("Cart.java").get("status").asText());

		assertEquals(204, server.get("api/projects/fs/-architectures-%2Fa.architecture/review-status").statusCode());
	}

	private static HttpResponse<String> set(String path, String status) throws Exception {
		return server.post("api/projects/fs/" + path + "/review-status?t=default:HEAD",
				"{\"reviewStatus\":\"" + status + "\"}");
	}

	private static JsonNode status(String path) throws Exception {
		HttpResponse<String> response = server.get("api/projects/fs/" + path + "/review-status");
		assertEquals(200, response.statusCode(), response.body());
		return MAPPER.readTree(response.body());
	}

	/** A condition on the server's answers. */
	private interface Condition {
		boolean holds() throws Exception;
	}

	/** Runs the due worker jobs until the condition holds; external jobs wait for the ten-second scheduling. */
	private static void runJobsUntil(Condition condition) throws Exception {
		for (int second = 0; second < 40 && !condition.holds(); second++) {
			server.runWorkerJobs(20);
			Thread.sleep(1000);
		}
		assertTrue(condition.holds());
	}
}
