package com.melnevo.service.external;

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

/**
 * External metrics from the running server: a metric description switched on in the project's profile (through the
 * API) comes into the project's metric schema through the metric update, and uploaded values show in the project's
 * metric services once the worker jobs (behind the licence check) processed the uploads.
 */
class ExternalMetricsUploadTest {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	@TempDir
	static File dir;

	private static TestServer server;

	@BeforeAll
	static void startServerWithExternalMetric() throws Exception {
		server = TestServer.start(dir);
		HttpResponse<String> profile = server.createExternalMetricProfile("P");
		assertEquals(204, profile.statusCode(), profile.body());
		assertEquals(201, server.createProject("P1", "p1", "P").statusCode());
		HttpResponse<String> update = server.post("api/projects/p1/metric-update?t=master:1700000000000", "");
		assertEquals(204, update.statusCode(), update.body());
		processUploads();
	}

	@AfterAll
	static void stopServer() {
		server.close();
	}

	/** Uploaded metric values show in the metric table, the directory entry, the history and the treemap. */
	@Test
	void uploadedMetricsShowInMetricServices() throws Exception {
		String schema = server.get("api/projects/p1/metric-schema/?t=master:HEAD").body();
		assertTrue(schema.contains("\"Ext Size\""), schema);
		HttpResponse<String> upload = server.post(
				"api/projects/p1/external-analysis/session/auto-create/external-metrics?partition=m"
						+ "&t=master:1700000001000",
				"[{\"path\":\"src/a/A.java\",\"metrics\":{\"ext-size\":10}},"
						+ "{\"path\":\"src/a/B.java\",\"metrics\":{\"ext-size\":5}}]");
		assertEquals(204, upload.statusCode(), upload.body());
		processUploads();

		String entry = server.get("api/projects/p1/metrics?uniform-path=src/a&t=master:HEAD").body();
		assertTrue(entry.contains("15.0"), entry);
		String table = server.get("api/projects/p1/metrics/table?uniform-path=src&t=master:HEAD"
				+ "&configuration-name=Project%20Default").body();
		assertTrue(table.contains("Ext Size") && table.contains("15.0"), table);
		String history = server.get("api/projects/p1/metrics/history?uniform-path=src/a/A.java&t2=master:HEAD")
				.body();
		assertTrue(history.contains("10.0"), history);
		JsonNode entries = MAPPER.readTree(schema).get("entries");
		int metric = 0;
		while (!entries.get(metric).get("name").asText().equals("Ext Size")) {
			metric++;
		}
		JsonNode treemap = json(server.get("api/projects/p1/metrics/treemap?t=master:HEAD&uniform-path=src"
				+ "&area-metric=" + metric + "&color-metric=" + metric + "&width=400"));
		assertTrue(treemap.toString().contains("src/a/A.java"), treemap.toString());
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
