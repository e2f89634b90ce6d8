package com.melnevo.service.metrics;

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
 * Metric services from the running server, on metrics that came in through an external metric upload (processed by
 * the worker jobs behind the licence check).
 */
class MetricServicesTest {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	@TempDir
	static File dir;

	private static TestServer server;

	@BeforeAll
	static void startServerWithUploadedMetrics() throws Exception {
		server = TestServer.start(dir);
		server.setJavaProfile();
		assertEquals(201, server.createProject("P1", "p1", "Java").statusCode());
		HttpResponse<String> description = server.post("api/external-metrics", "[{\"metricId\":\"ext-size\","
				+ "\"metricDirectoryEntry\":{\"name\":\"Ext Size\",\"description\":\"Size\",\"aggregation\":\"SUM\","
				+ "\"valueType\":\"NUMERIC\",\"properties\":[]},\"analysisGroup\":\"External\"}]");
		assertEquals(204, description.statusCode(), description.body());

	}

	@AfterAll
	static void stopServer() {
		server.close();
	}

	/** An external metric description is listed once stored. */
	@Test
	void externalMetricDescriptionIsListed() throws Exception {
		assertTrue(server.get("api/external-metrics").body().contains("\"metricId\":\"ext-size\""));
	}

	/** The project's metric schema and its schemas by kind show the code metrics of its profile. */
	@Test
	void projectMetricSchemaShowsCodeMetrics() throws Exception {
		JsonNode schema = json(server.get("api/projects/p1/metric-schema/"));
		assertTrue(schema.get("entries").toString().contains("\"Lines of Code\""), schema.toString());
		assertTrue(json(server.get("api/projects/p1/metric-schemas")).size() > 0);
	}

	/** The global metric schema answers one merged schema for each requested path, from the stored profiles. */
	@Test
	void globalMetricSchemaHasOneSchemaPerPath() throws Exception {
		JsonNode schemas = json(server.get("api/metric-schema?uniform-path=src/a&uniform-path=src/b"));
		assertEquals(2, schemas.size());
		assertTrue(schemas.get(1).toString().contains("\"Lines of Code\""), schemas.toString());
	}

	/** Values for a metric that the project's schema does not hold are refused, not failed on. */
	@Test
	void uploadOfUnconfiguredMetricIsRefused() throws Exception {
		HttpResponse<String> session = server.post(
				"api/projects/p1/external-analysis/session?partition=m&t=master:1700000000000", "");
		assertEquals(200, session.statusCode(), session.body());
		HttpResponse<String> upload = server.post("api/projects/p1/external-analysis/session/"
				+ session.body().replace("\"", "") + "/external-metrics",
				"[{\"path\":\"src/a/A.java\",\"metrics\":{\"ext-size\":10}}]");
		assertEquals(400, upload.statusCode(), upload.body());
		assertTrue(upload.body().contains("ext-size which is not configured in the metric schema"), upload.body());
	}

	/** The metric treemap lays the project's root out in the requested dimension. */
	@Test
	void metricTreemapOfProject() throws Exception {
		JsonNode treemap = json(server.get(
				"api/projects/p1/metrics/treemap?t=master:HEAD&uniform-path=&area-metric=1&color-metric=1&width=400"));
		assertEquals("[0.0,0.0,400.0,3000.0]", treemap.get("rectangle").toString());
		assertEquals(400, server.get("api/projects/p1/metrics/treemap?t=master:HEAD&uniform-path=&area-metric=1")
				.statusCode());
	}

	/** The threshold path of a metric comes from the named threshold configuration. */
	@Test
	void thresholdPathForMetric() throws Exception {
		JsonNode path = json(server.get("api/projects/p1/metric-threshold-path-for-metric?uniform-path=&t=master:HEAD"
				+ "&configuration=Project%20Default&metricName=Lines%20of%20Code&path="));
		assertEquals("Lines of Code", path.get("threshold").get("metricName").asText());
	}

	/** The metric assessments and their CSV export answer for the project's root. */
	@Test
	void metricAssessmentsAndExport() throws Exception {
		assertEquals(0, json(server.get("api/projects/p1/metric-assessments?uniform-path=&t=master:HEAD"
				+ "&configuration-name=Project%20Default")).size());
		assertTrue(server.get("api/projects/p1/export-metric-assessment?uniform-path=&t=master:HEAD"
				+ "&configuration-name=Project%20Default").body().startsWith("Group,Metric,Value,Rating"));
	}

	private static JsonNode json(HttpResponse<String> response) throws Exception {
		assertEquals(200, response.statusCode(), response.body());
		return MAPPER.readTree(response.body());
	}
}
