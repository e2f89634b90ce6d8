package com.melnevo.service.audit.benchmark;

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
 * The benchmark of a project analysed with a benchmark profile, from the running server: its finding counts are those
 * of the profile's analysis groups.
 */
class ProjectBenchmarkTest {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	@TempDir
	static File directory;

	private static TestServer server;

	@BeforeAll
	static void startServerWithAnalysedProject() throws Exception {
		StringBuilder longMethod = new StringBuilder("public class Shop {\n\tpublic int total(int x) {\n");
		for (int i = 0; i < 40; i++) {
			longMethod.append("\t\tx = x * 3 + ").append(i).append(";\n");
		}
		server = TestServer.startWithSourceFile(directory, "Shop.java", longMethod + "\t\treturn x;\n\t}\n}\n");
		assertEquals(200, server.createDefaultProfiles().statusCode());
		String profile = server.get("api/analysis-profiles/Java%20(default)").body()
				.replace("\"name\":\"Java (default)\"", "\"name\":\"Benchmark-Java\"");
		assertEquals(204, server.post("api/analysis-profiles", profile).statusCode());
		assertEquals(201, server.createFileSystemProject("bench", "Benchmark-Java", new File(directory, "sources"),
				"files", false).statusCode());
		server.runWorkerJobsUntil(() -> server.get("api/projects/bench/findings/list?t=default:HEAD"
				+ "&uniform-path=Shop.java").body().contains("Metric Violations/LSL"), 40);
	}

	@AfterAll
	static void stopServer() {
		server.close();
	}

	/** The long method and the missing comments of the file count in the benchmark. */
	@Test
	void benchmarkCountsFindingsOfTheAnalysisGroups() throws Exception {
		HttpResponse<String> response = server.get("api/projects/bench/audit/benchmark?uniform-path=");
		assertEquals(200, response.statusCode(), response.body());
		JsonNode values = MAPPER.readTree(response.body()).get("doubleMetricValues");
		assertEquals(1, values.get("Long Method Count").asInt(), response.body());
		assertTrue(values.get("Missing Comment Count").asInt() >= 1, response.body());
	}

	/** The metric benchmark's CSV export, like its JSON, needs audit support in the licence, which no test has. */
	@Test
	void metricBenchmarkCsvNeedsAuditLicence() throws Exception {
		assertEquals(403, server.get("api/audit/metric-benchmark.csv?metric-name=Lines%20of%20Code&projects=bench")
				.statusCode());
	}
}
