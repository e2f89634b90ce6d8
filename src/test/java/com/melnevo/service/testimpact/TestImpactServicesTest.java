package com.melnevo.service.testimpact;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.service.TestServer;

/** Pareto lists and asynchronous test minimization jobs from the running server. */
class TestImpactServicesTest {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	@TempDir
	static File dir;

	private static TestServer server;

	@BeforeAll
	static void startServerWithProject() throws Exception {
		server = TestServer.start(dir);
		server.setJavaProfile();
		assertEquals(201, server.createProject("P1", "p1", "Java").statusCode());
	}

	@AfterAll
	static void stopServer() {
		server.close();
	}

	/** Pareto lists are created, read by name and deleted; an unknown one is not found. */
	@Test
	void paretoListsCrud() throws Exception {
		assertEquals(204, server.post("api/projects/p1/pareto-lists",
				"{\"name\":\"smoke\",\"list\":[\"tests/A\",\"tests/B\"]}").statusCode());
		assertTrue(json(server.get("api/projects/p1/pareto-lists/names")).toString().contains("\"smoke\""));
		assertEquals(2, json(server.get("api/projects/p1/pareto-lists")).get(0).get("list").size());
		assertEquals(204, server.delete("api/projects/p1/pareto-lists/smoke").statusCode());
		assertEquals(0, json(server.get("api/projects/p1/pareto-lists")).size());
		assertEquals(404, server.delete("api/projects/p1/pareto-lists/smoke").statusCode());
	}

	/** A minimization job is scheduled, run by the worker jobs, gives its result and is deleted. */
	@Test
	void testMinimizationJobLifecycle() throws Exception {
		HttpResponse<String> started = server.post(
				"api/projects/p1/minimized-tests/jobs?baseline=1600000000000&end=master:HEAD", "[]");
		assertEquals(200, started.statusCode(), started.body());
		String job = started.body().replace("\"", "");
		assertEquals("SCHEDULED", json(server.get("api/projects/p1/minimized-tests/jobs/" + job)).get("status")
				.asText());

		runScheduledJobs();
		assertEquals("DONE", json(server.get("api/projects/p1/minimized-tests/jobs/" + job)).get("status").asText());
		assertEquals(0, json(server.get("api/projects/p1/minimized-tests/results/" + job)).size());

		assertEquals(204, server.delete("api/projects/p1/minimized-tests/jobs/" + job).statusCode());
		assertEquals(404, server.get("api/projects/p1/minimized-tests/jobs/" + job).statusCode());
	}

	/**
	 * Tests that the project holds no execution of are impacted as added tests, each in its cluster; without added
	 * tests asked for, none is.
	 */
	@Test
	void newTestsAreImpacted() throws Exception {
		String path = "api/projects/p1/impacted-tests?baseline=1600000000000&end=master:HEAD";
		String tests = "[{\"uniformPath\":\"tests/A\",\"hash\":\"a\",\"partition\":\"unit\",\"clusterId\":\"c1\"},"
				+ "{\"uniformPath\":\"tests/B\",\"hash\":\"b\",\"partition\":\"unit\",\"clusterId\":\"c2\"}]";
		JsonNode clusters = json(server.put(path + "&include-added-tests=true", tests));
		assertEquals(2, clusters.size(), clusters.toString());
		JsonNode test = clusters.get(0).get("tests").get(0);
		assertEquals("tests/A", test.get("uniformPath").asText(), clusters.toString());
		assertEquals("[\"ADDED_OR_MODIFIED_TEST\"]", test.get("selectionReasons").toString());
		assertEquals(0, json(server.put(path, tests)).size());
	}

	/** Runs the worker jobs after the next scheduling tick (every 10 s) but not the full minute's tick. */
	private static void runScheduledJobs() throws Exception {
		server.runWorkerJobsAfterNextTick(20);
	}

	private static JsonNode json(HttpResponse<String> response) throws Exception {
		assertEquals(200, response.statusCode(), response.body());
		return MAPPER.readTree(response.body());
	}
}
