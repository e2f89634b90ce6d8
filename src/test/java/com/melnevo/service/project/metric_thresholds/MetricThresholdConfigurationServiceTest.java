/*
 * Drives the metric threshold configuration endpoints of one server that all tests share, started
 * once in a temporary directory and closed after the last test. Each test uses its own
 * configuration names (Strict, Shared, Copied), so no test depends on which ran before it. The
 * built-in configurations are only listed, read or refused deletion, never changed.
 */
package com.melnevo.service.project.metric_thresholds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.service.TestServer;

/** Metric threshold configurations through the running server: CRUD, import/export and the built-in ones. */
class MetricThresholdConfigurationServiceTest {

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

	/** Returns a configuration with one nesting depth threshold. */
	private static String configuration(String name, int red) {
		// Builds the smallest configuration JSON: one group with one Nesting Depth threshold whose
		// yellow value stays 3 and whose red value is the argument, so a test tells versions apart
		// by red alone; the server answers whole numbers as doubles, so 5 comes back as 5.0.
		return "{\"name\":\"" + name + "\",\"metricThresholdGroups\":[{\"name\":\"Structure\",\"metricThresholds\":"
				+ "[{\"name\":\"Nesting Depth\",\"thresholdYellow\":3,\"thresholdRed\":" + red
				+ ",\"assessmentSpecification\":\"DEFAULT\"}]}]}";
	}

	@Test
	void createReadUpdateAndDeleteConfiguration() throws Exception {
		assertEquals(204, server.post("api/metric-threshold-configurations", configuration("Strict", 5)).statusCode());
		assertTrue(server.get("api/metric-threshold-configurations/Strict").body().contains("\"thresholdRed\":5.0"));

		// PUT under the same name replaces the stored configuration: red goes from 5 to 7, and the
		// read below must see 7.0, not 5.0.
		assertEquals(204, server.put("api/metric-threshold-configurations", configuration("Strict", 7)).statusCode());
		assertTrue(server.get("api/metric-threshold-configurations/Strict").body().contains("\"thresholdRed\":7.0"));

		assertEquals(204, server.delete("api/metric-threshold-configurations/Strict").statusCode());
		assertEquals(404, server.get("api/metric-threshold-configurations/Strict").statusCode());
	}

	@Test
	void exportedConfigurationImportsAndOutlivesRestart() throws Exception {
		assertEquals(204, server.post("api/metric-threshold-configurations", configuration("Shared", 6)).statusCode());
		String exported = server.get("api/metric-thresholds/Shared/export").body();

		// The text replacement turns every quoted "Shared" of the export into "Copied", so the
		// import stores the configuration under a name of its own beside the original.
		assertEquals(204, server.postFile("api/metric-thresholds/import", "metric-threshold-configuration-data",
				"thresholds.json", exported.replace("\"Shared\"", "\"Copied\"").getBytes(StandardCharsets.UTF_8))
				.statusCode());
		// Reading only after a restart shows the imported configuration was persisted and not just
		// held in memory.
		server.restart();
		assertTrue(server.get("api/metric-threshold-configurations/Copied").body().contains("\"thresholdRed\":6.0"));
	}

	@Test
	void fileThatIsNoConfigurationIsRefused() throws Exception {
		HttpResponse<String> imported = server.postFile("api/metric-thresholds/import",
				"metric-threshold-configuration-data", "notes.txt", "no thresholds".getBytes(StandardCharsets.UTF_8));
		// A plain text file is refused with 400 and a message that it could not be migrated,
		// rather than being stored.
		assertEquals(400, imported.statusCode());
		assertTrue(imported.body().contains("could not be migrated"), imported.body());
	}

	@Test
	void builtInConfigurationsAreListedButNotRemovable() throws Exception {
		// With the flag the names begin with the two built-ins; without it Project Default is left
		// out, and deleting it is refused with 400.
		assertTrue(server.get("api/metric-threshold-configurations/names?include-default-configurations=true").body()
				.startsWith("[\"Project Default\",\"Sidebar Default\""));
		assertFalse(server.get("api/metric-threshold-configurations/names").body().contains("Project Default"));
		assertEquals(400, server.delete("api/metric-threshold-configurations/Project%20Default").statusCode());
		// A built-in configuration is made from the metrics of a project, so one must be named.
		assertEquals(400, server.get("api/metric-threshold-configurations/Project%20Default").statusCode());
	}
}
