package com.melnevo.service.metrics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.solmerio.engine.service.TestServer.write;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.index.run.scheduling.PeriodicSchedulingData;
import org.solmerio.engine.service.TestServer;

/**
 * Metrics of the analysis from the running server (change treemap, change and findings metrics), on a file-system
 * project whose folder changed after the first analysis (the second commit), both analysed by the worker jobs behind
 * the licence check.
 */
class AnalyzedProjectMetricsTest {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private static final String JAVA_TEXT = "public class A {\n\tint f(int x) {\n\t\treturn x + 1;\n\t}\n}\n";

	@TempDir
	static File directory;

	private static TestServer server;

	/** Timestamp of the first commit. */
	private static long first;

	@BeforeAll
	static void startServerWithChangedProject() throws Exception {
		File sources = new File(directory, "sources");
		sources.mkdirs();
		write(new File(sources, "A.java"), JAVA_TEXT, 1_000);
		write(new File(sources, "B.java"), JAVA_TEXT.replace(" A ", " B "), 1_000);
		write(new File(sources, "D.java"), JAVA_TEXT.replace(" A ", " D "), 1_000);
		File data = new File(directory, "server");
		data.mkdirs();
		server = TestServer.start(data);
		server.createDefaultProfiles();
		assertEquals(204, server.openFolder(directory).statusCode());
		assertEquals(201, server.createFileSystemProject("files", "Java (default)", sources, "fs", true).statusCode());
		runJobs();
		first = json(server.get("api/projects/files/repository-logs")).get(0).get("timestamp").asLong();
		write(new File(sources, "B.java"), JAVA_TEXT.replace(" A ", " B ").replace("x + 1", "x + 2"), 2_000);
		write(new File(sources, "C.java"), JAVA_TEXT.replace(" A ", " C "), 2_000);
		Files.delete(new File(sources, "D.java").toPath());
		runJobs();
		assertEquals(2, json(server.get("api/projects/files/repository-logs")).size());
	}

	@AfterAll
	static void stopServer() {
		server.close();
	}

	/**
	 * The change treemap from the first commit to the head counts the changes of each file and marks the changed
	 * (blue), added (green) and deleted (red) files.
	 */
	@Test
	void changeTreemapAfterSecondCommit() throws Exception {
		JsonNode treemap = json(server.get("api/projects/files/change-treemap?uniform-path=&t1=default:" + first
				+ "&t2=default:HEAD&area-metric=1&width=400&height=300"));
		Map<String, String> nodes = new TreeMap<>();
		treemap.get("children").forEach(node -> nodes.put(node.get("uniformPath").asText(),
				node.get("tooltip").asText() + " " + node.get("color").asText()));
		assertEquals(Map.of("A.java", "0.0 #ffffff", "B.java", "1.0 #0000ff", "C.java", "1.0 #00ff00", "D.java",
				"1.0 #ff0000"), nodes);
	}

	/** The change metrics of the files follow the second commit: an edit counts, an addition does not. */
	@Test
	void changeMetricsFollowSecondCommit() throws Exception {
		JsonNode schema = json(server.get("api/projects/files/metric-schema/?t=default:HEAD")).get("entries");
		int changeCount = 0;
		while (!schema.get(changeCount).get("name").asText().equals("Change Count")) {
			changeCount++;
		}
		assertEquals(1.0, metrics("B.java").get(changeCount).asDouble());
		assertEquals(0.0, metrics("C.java").get(changeCount).asDouble());
		assertEquals(0.0, metrics("A.java").get(changeCount).asDouble());
		assertEquals(first, metrics("A.java").get(changeCount - 1).asLong());
		assertTrue(metrics("B.java").get(changeCount - 1).asLong() > first);
	}

	/** The findings metrics of a file count its findings, by their color, as the findings list shows them. */
	@Test
	void findingsMetricsCountTheFindings() throws Exception {
		JsonNode findings = json(server.get("api/projects/files/findings/list?t=default:HEAD&uniform-path=B.java"));
		assertTrue(findings.size() > 0);
		long yellow = 0;
		for (JsonNode finding : findings) {
			if (finding.get("assessment").asText().equals("YELLOW")) {
				yellow++;
			}
		}
		JsonNode schema = json(server.get("api/projects/files/metric-schema/?t=default:HEAD")).get("entries");
		int count = 0;
		while (!schema.get(count).get("name").asText().equals("Number of Findings")) {
			count++;
		}
		assertEquals(findings.size(), metrics("B.java").get(count).asInt());
		assertEquals(yellow, metrics("B.java").get(count + 2).asInt());
		assertEquals("Number of Findings (Yellow)", schema.get(count + 2).get("name").asText());
	}

	/**
	 * The metric badge of a file below the root shows the file's value of the metric; the metric table needs the
	 * name of its threshold configuration (400 without).
	 */
	@Test
	void metricBadgeOfFile() throws Exception {
		HttpResponse<String> badge = server.send(server.request("api/projects/files/metrics/table/badge?uniform-path="
				+ "C.java&metrics=Lines%20of%20Code&configuration-name=Project%20Default")
				.setHeader("Accept", "image/svg+xml").GET());
		assertEquals(200, badge.statusCode(), badge.body());
		assertTrue(badge.body().contains(">5<"), badge.body());
		assertEquals(400, server.get("api/projects/files/metrics/table?uniform-path=").statusCode());
	}

	/**
	 * The multi-project metric aggregation without a commit, with HEAD or with a bare timestamp reads the project at
	 * the head of its default branch: the three files left.
	 */
	@Test
	void metricAggregationAtDefaultBranchHead() throws Exception {
		for (String commit : new String[] { "", "&t=HEAD", "&t=" + System.currentTimeMillis() }) {
			JsonNode result = json(server.get("api/cross-project/metric-aggregation?project=files" + commit));
			assertEquals(15.0, result.get("Lines of Code").asDouble(), result.toString());
		}
	}

	/** Returns the metric values of the file at the head. */
	private static JsonNode metrics(String path) throws Exception {
		return json(server.get("api/projects/files/metrics?uniform-path=" + path)).get("metricValues");
	}

	/** Runs the worker jobs after the next periodic scheduling tick, at which the connector polls its folder. */
	private static void runJobs() throws Exception {
		long tick = PeriodicSchedulingData.TICK_INTERVAL_SECONDS * 1000L;
		long wait = tick - System.currentTimeMillis() % tick;
		if (wait < 1_000) {
			wait += tick;
		}
		Thread.sleep(wait + 100);
		server.runWorkerJobs(100);
	}

	private static JsonNode json(HttpResponse<String> response) throws Exception {
		assertEquals(200, response.statusCode(), response.body());
		return MAPPER.readTree(response.body());
	}
}
