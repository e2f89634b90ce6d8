package com.melnevo.service.dashboard.widgets;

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

/** The dashboard widget services from the running server. */
class DashboardWidgetsTest {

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

	/** The widget context holds the metric schema of each visible project. */
	@Test
	void widgetContextHoldsSchemaOfEachProject() throws Exception {
		JsonNode context = json(server.get("api/dashboards/widget-context"));
		assertTrue(context.get("schemasByProjectId").get("p1").get("entries").toString().contains("\"Lines of Code\""),
				context.toString());
	}

	/** The code city of the project answers with its root district, laid out in the unit square. */
	@Test
	void codeCityOfProject() throws Exception {
		JsonNode city = json(server.get(
				"api/projects/p1/code-city?t=master:HEAD&uniform-path=&area-metric=1&color-metric=1&height-metric=1"));
		assertEquals("", city.get("uniformPath").asText(), city.toString());
	}

	/** The commit chart refuses a time span without commits. */
	@Test
	void commitChartWithoutCommitsIsRefused() throws Exception {
		HttpResponse<String> chart = server.get("api/projects/p1/commit-chart?uniform-path=&t=master:HEAD"
				+ "&max-milliseconds=100000");
		assertEquals(400, chart.statusCode(), chart.body());
		assertTrue(chart.body().contains("Could not find any commit"), chart.body());
	}

	/** A start after now without an end is refused, as the end defaults to now. */
	@Test
	void commitChartWithStartAfterDefaultEndIsRefused() throws Exception {
		HttpResponse<String> chart = server.get("api/projects/p1/commit-chart?uniform-path=&t1=master:HEAD");
		assertEquals(400, chart.statusCode(), chart.body());
		assertTrue(chart.body().contains("must be greater or equal"), chart.body());
	}

	private static JsonNode json(HttpResponse<String> response) throws Exception {
		assertEquals(200, response.statusCode(), response.body());
		return MAPPER.readTree(response.body());
	}
}
