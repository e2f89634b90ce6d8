package com.melnevo.service.metrics;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.service.TestServer;

/**
 * The multi-project metric aggregation from the running server, over two projects whose metrics came in through
 * external metric uploads (processed by the worker jobs behind the licence check).
 */
class MultiProjectMetricAggregationTest {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	@TempDir
	static File dir;

	private static TestServer server;

	@BeforeAll
	static void startServerWithTwoProjects() throws Exception {
		server = TestServer.start(dir);
		HttpResponse<String> profile = server.createExternalMetricProfile("P");
		assertEquals(204, profile.statusCode(), profile.body());
		for (String project : new String[] { "p1", "p2", "p3" }) {
			assertEquals(201, server.createProject(project, project, "P").statusCode());
		}
		for (String project : new String[] { "p1", "p2", "p3" }) {
			assertEquals(204, server.post("api/projects/" + project + "/metric-update?t=master:1700000000000", "")
					.statusCode());
		}
		processUploads();
		upload("p1", "[{\"path\":\"src/A.java\",\"metrics\":{\"ext-size\":10}}]");
		upload("p2", "[{\"path\":\"src/B.java\",\"metrics\":{\"ext-size\":5}},"
				+ "{\"path\":\"src/C.java\",\"metrics\":{\"ext-size\":1}}]");
		processUploads();
	}

	@AfterAll
	static void stopServer() {
		server.close();
	}

	/** The aggregation sums an absolute metric over the uploads of both projects. */
	@Test
	void aggregatesUploadedMetricOverTwoProjects() throws Exception {
		JsonNode result = json(server.get(
				"api/cross-project/metric-aggregation?project=p1&project=p2&t=master:HEAD&absolute-metric=Ext%20Size"));
		assertEquals(16.0, result.get("Ext Size").asDouble(), result.toString());
	}

	/** A project without uploaded metrics counts as empty and does not fail the request for the others. */
	@Test
	void projectWithoutMetricsDoesNotFailTheOthers() throws Exception {
		JsonNode result = json(server.get(
				"api/cross-project/metric-aggregation?project=p1&project=p3&t=master:HEAD&absolute-metric=Ext%20Size"));
		assertEquals(10.0, result.get("Ext Size").asDouble(), result.toString());
	}

	/** The aggregation at a path below the root sums the metric of that path only. */
	@Test
	void aggregatesAtTheRequestedPath() throws Exception {
		JsonNode result = json(server.get("api/cross-project/metric-aggregation/src/B.java"
				+ "?project=p1&project=p2&t=master:HEAD&absolute-metric=Ext%20Size"));
		assertEquals(5.0, result.get("Ext Size").asDouble(), result.toString());
	}

	private static void upload(String project, String metrics) throws Exception {
		HttpResponse<String> upload = server.post("api/projects/" + project
				+ "/external-analysis/session/auto-create/external-metrics?partition=m&t=master:1700000001000", metrics);
		assertEquals(204, upload.statusCode(), upload.body());
	}

	/**
	 * Runs the worker jobs after the next scheduling tick (every 10 s), which moves uploads into the queue. The full
	 * minute's tick is skipped: the maintenance jobs it schedules would take up the rounds.
	 */
	private static void processUploads() throws Exception {
		server.runWorkerJobsAfterNextTick(20);
	}

	private static JsonNode json(HttpResponse<String> response) throws Exception {
		assertEquals(200, response.statusCode(), response.body());
		return MAPPER.readTree(response.body());
	}
}
