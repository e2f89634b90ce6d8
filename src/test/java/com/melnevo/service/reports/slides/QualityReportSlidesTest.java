package com.melnevo.service.reports.slides;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.service.TestServer;

/** Quality reports and their metric bar chart slide from the running server. */
class QualityReportSlidesTest {

	/** The report profile of the project p1 that the slides render for. */
	private static final String PROFILE = "{\"defaultProjectSetting\":{\"projectId\":\"p1\",\"branch\":null,\"path\":\"\"},"
			+ "\"thresholdProfileName\":\"Project Default\",\"baseline\":{\"type\":\"timestamp\",\"timestamp\":1},"
			+ "\"end\":{\"type\":\"timestamp\",\"timestamp\":4102444800000}}";

	@TempDir
	static File dir;

	private static TestServer server;

	private static String reportId;

	@BeforeAll
	static void startServerWithReport() throws Exception {
		server = TestServer.start(dir);
		server.setJavaProfile();
		assertEquals(201, server.createProject("P1", "p1", "Java").statusCode());
		HttpResponse<String> created = server.post("api/quality-reports",
				"{\"metaInfo\":{\"name\":\"R\",\"author\":\"admin\"},\"reportProfile\":" + PROFILE + ",\"slides\":[]}");
		assertEquals(200, created.statusCode(), created.body());
		reportId = created.body().replace("\"", "");
	}

	@AfterAll
	static void stopServer() {
		server.close();
	}

	/** A report is read, listed, renamed and deleted. */
	@Test
	void qualityReportLifecycle() throws Exception {
		String id = server.post("api/quality-reports", "{\"metaInfo\":{\"name\":\"Old\",\"author\":\"admin\"},"
				+ "\"reportProfile\":" + PROFILE + ",\"slides\":[]}").body().replace("\"", "");
		assertTrue(server.get("api/quality-reports/" + id).body().contains("\"name\":\"Old\""));
		assertTrue(server.get("api/quality-reports").body().contains(id));
		assertEquals(204, server.put("api/quality-reports/" + id, "{\"metaInfo\":{\"id\":\"" + id + "\",\"name\":\"New\","
				+ "\"author\":\"admin\"},\"reportProfile\":" + PROFILE + ",\"slides\":[]}").statusCode());
		assertTrue(server.get("api/quality-reports/" + id).body().contains("\"name\":\"New\""));
		assertEquals(204, server.delete("api/quality-reports/" + id).statusCode());
		assertEquals(404, server.get("api/quality-reports/" + id).statusCode());
	}

	/** Slides are added to a report, each at its position. */
	@Test
	void slidesAreAddedAtTheirPositions() throws Exception {
		assertEquals(204, server.post("api/quality-reports/" + reportId + "/add-slides", "[" + titleSlide("one", 0) + ","
				+ titleSlide("two", 0) + "]").statusCode());
		String report = server.get("api/quality-reports/" + reportId).body();
		assertTrue(report.indexOf("\"id\":\"two\"") >= 0, report);
		assertTrue(report.indexOf("\"id\":\"two\"") < report.indexOf("\"id\":\"one\""), report);
	}

	/** Returns the JSON of a title slide with the given id at the position, as the add-slides body holds it. */
	private static String titleSlide(String id, int position) {
		return "{\"first\":{\"slideType\":\"title\",\"id\":\"" + id + "\",\"slideParameters\":{\"slideTitle\":\""
				+ id + "\",\"projectName\":\"p1\"}},\"second\":" + position + "}";
	}

	/** A metric bar chart slide renders the named metrics of the report's project with their thresholds. */
	@Test
	void metricBarChartSlideRenders() throws Exception {
		HttpResponse<String> slide = renderBarChart("Lines of Code");
		assertEquals(200, slide.statusCode(), slide.body());
		assertTrue(slide.body().contains("\"title\":\"Size\",\"metricResults\":[{\"metricName\":\"Lines of Code\""),
				slide.body());
		assertTrue(slide.body().contains("\"thresholdYellow\":0.0"), slide.body());
	}

	private static HttpResponse<String> renderBarChart(String metric) throws Exception {
		return server.post("api/reports/" + reportId + "/slides/metric-barchart-slide",
				"{\"parameters\":{\"slideTitle\":\"Size\",\"comments\":\"\",\"projectBranchPath\":{\"projectId\":\"p1\","
						+ "\"branch\":null,\"path\":\"\"},\"metricNames\":[\"" + metric + "\"]},\"reportProfile\":"
						+ PROFILE + "}");
	}
}
