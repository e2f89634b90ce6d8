package com.melnevo.service.findings;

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
import org.solmerio.engine.index.configuration.analyses.StructuringConfiguration;
import org.solmerio.engine.index.run.scheduling.PeriodicSchedulingData;
import org.solmerio.engine.service.TestServer;

/**
 * Findings of the code analyses of a project with a file system connector, tracked into the findings list once the
 * worker jobs (behind the licence check) analysed a commit of the folder.
 */
class AnalysisFindingsTrackingTest {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	@TempDir
	static File directory;

	private static TestServer server;

	private static File sources;

	@BeforeAll
	static void startServer() throws Exception {
		sources = new File(directory, "sources");
		sources.mkdirs();
		File data = new File(directory, "server");
		data.mkdirs();
		server = TestServer.start(data);
		assertEquals(200, server.createDefaultProfiles().statusCode());
		assertEquals(204, server.openFolder(directory).statusCode());
	}

	@AfterAll
	static void stopServer() {
		server.close();
	}

	/**
	 * A deeply nested method is listed with its finding; a later commit that keeps the method keeps the finding with
	 * its ID and birth, and one that flattens the method no longer lists it, while the earlier commit still does.
	 */
	@Test
	void analysisFindingsAreTrackedThroughCommits() throws Exception {
		String nested = "\tvoid m(int a) {\n\t\tif (a > 0) {\n\t\t\tif (a > 1) {\n\t\t\t\tif (a > 2) {\n"
				+ "\t\t\t\t\tif (a > 3) {\n\t\t\t\t\t\ta++;\n\t\t\t\t\t}\n\t\t\t\t}\n\t\t\t}\n\t\t}\n\t}\n";
		write("class Shop {\n" + nested + "}\n", 1_000);
		assertEquals(201, server.createFileSystemProject("fs", "Java (default)", sources, "files", true).statusCode());
		runJobs();
		JsonNode first = findings("HEAD");
		assertEquals(1, first.size(), first.toString());
		assertEquals(StructuringConfiguration.NESTING_DEPTH_TYPE_ID, first.get(0).get("typeId").asText());

		write("class Shop {\n" + nested + "\tvoid n() {\n\t}\n}\n", 2_000);
		runJobs();
		JsonNode kept = findings("HEAD");
		assertEquals(1, kept.size(), kept.toString());
		assertEquals(first.get(0).get("id"), kept.get(0).get("id"));
		assertEquals(first.get(0).get("birth"), kept.get(0).get("birth"));
		write("class Shop {\n\tvoid m(int a) {\n\t\ta++;\n\t}\n}\n", 3_000);
		runJobs();
		JsonNode logs = MAPPER.readTree(server.get("api/projects/fs/repository-logs").body());
		assertEquals(3, logs.size(), logs.toString());
		assertEquals(0, findings("HEAD").size(), findings("HEAD").toString());
		assertEquals(1, findings(logs.get(1).get("timestamp").asText()).size());
	}

	/** Writes Shop.java with the given modification time (seconds since 1970). */
	private static void write(String text, long seconds) throws Exception {
		TestServer.write(new File(sources, "Shop.java"), text, seconds);
	}

	/** Returns the listed findings of Shop.java at the commit of the default branch. */
	private static JsonNode findings(String commit) throws Exception {
		HttpResponse<String> response = server
				.get("api/projects/fs/findings/list?t=default:" + commit + "&uniform-path=Shop.java");
		assertEquals(200, response.statusCode(), response.body());
		return MAPPER.readTree(response.body());
	}

	/** Runs the worker jobs after the next periodic scheduling tick, at which the connectors poll their folders. */
	private static void runJobs() throws Exception {
		long tick = PeriodicSchedulingData.TICK_INTERVAL_SECONDS * 1000L;
		long wait = tick - System.currentTimeMillis() % tick;
		if (wait < 1_000) {
			wait += tick;
		}
		Thread.sleep(wait + 100);
		server.runWorkerJobs(100);
	}
}
