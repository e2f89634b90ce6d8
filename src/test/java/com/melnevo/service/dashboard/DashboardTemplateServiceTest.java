package com.melnevo.service.dashboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.service.TestServer;

/** Tests the dashboard templates through the running server. */
class DashboardTemplateServiceTest {

	@TempDir
	static File directory;

	private static TestServer server;

	@BeforeAll
	static void startServer() throws Exception {
		server = TestServer.start(directory);
	}

	@AfterAll
	static void stopServer() {
		server.close();
	}

	/**
	 * A dashboard template keeps placeholders for the project and path of its widgets; it is read, listed, updated,
	 * exported and deleted.
	 */
	@Test
	void templateLifecycle() throws Exception {
		String template = "{\"name\":\"T1\",\"owner\":\"admin\",\"author\":\"admin\",\"comment\":\"\",\"accessEntries\":[],"
				+ "\"descriptor\":{\"widgets\":[{\"project\":\"p1\",\"path\":\"src/\"}]}}";
		assertEquals(204, server.post("api/dashboards/templates", template).statusCode());
		HttpResponse<String> read = server.get("api/dashboards/templates/admin%2FT1");
		assertEquals(200, read.statusCode(), read.body());
		assertTrue(read.body().contains("\"project\":\"<PROJECT>\"") && read.body().contains("\"path\":\"<PATH>\""),
				read.body());
		assertTrue(server.get("api/dashboards/templates").body().contains("\"name\":\"T1\""));
		assertEquals(204, server.put("api/dashboards/templates/admin%2FT1", template.replace("\"comment\":\"\"",
				"\"comment\":\"changed\"")).statusCode());
		assertTrue(server.get("api/dashboards/templates/admin%2FT1").body().contains("\"comment\":\"changed\""));
		assertEquals(200, server.get("api/dashboards/templates/admin%2FT1/export").statusCode());

		assertEquals(204, server.delete("api/dashboards/templates/admin%2FT1").statusCode());
		assertEquals(404, server.get("api/dashboards/templates/admin%2FT1").statusCode());
	}

	/** The project ID in the widget titles of a template becomes a placeholder in every title. */
	@Test
	void projectIdInWidgetTitlesBecomesPlaceholder() throws Exception {
		assertEquals(204, server.post("api/dashboards/templates", "{\"name\":\"T2\",\"owner\":\"admin\",\"author\":"
				+ "\"admin\",\"comment\":\"\",\"accessEntries\":[],\"descriptor\":{\"widgets\":[{\"project\":\"p1\","
				+ "\"Title\":\"Findings of p1\"},{\"Title\":\"Tests of p1\"}]}}").statusCode());
		String read = server.get("api/dashboards/templates/admin%2FT2").body();
		assertTrue(read.contains("Findings of <PROJECT>") && read.contains("Tests of <PROJECT>"), read);
	}

	/** An unknown template is not found, and its export needs a qualified name. */
	@Test
	void unknownTemplate() throws Exception {
		assertEquals(404, server.get("api/dashboards/templates/admin%2Fmissing").statusCode());
		assertEquals(400, server.get("api/dashboards/templates/missing/export").statusCode());
	}
}
