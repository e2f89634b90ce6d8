package com.melnevo.service.testgap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.service.TestServer;

/**
 * The test gaps of the methods of an analyzed file: the analysis finds the methods, a line-coverage upload marks the
 * ones it executes, and a later change of a method is a new gap; all run as worker jobs behind the licence check.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MethodTestGapTest {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	/** The file: f spans lines 2-4, g lines 5-7. */
	private static final String TEXT = "public class A {\n\tint f(int x) {\n\t\treturn x + 1;\n\t}\n"
			+ "\tint g(int x) {\n\t\treturn x - 1;\n\t}\n}\n";

	/** The baseline of the analyses, before the first commit. */
	private static final String INTERVAL = "baseline=default:500000&end=default:HEAD";

	@TempDir
	static File directory;

	private static TestServer server;

	private static File file;

	@BeforeAll
	static void startServerWithTestedProject() throws Exception {
		File sources = new File(directory, "sources");
		sources.mkdirs();
		file = new File(sources, "A.java");
		write(TEXT, 1_000_000);
		File data = new File(directory, "server");
		data.mkdirs();
		server = TestServer.start(data);
		server.createDefaultProfiles();
		assertEquals(204, server.openFolder(directory).statusCode());
		createProject("files", sources);
		// a second project with the same file, whose tests are the first project's executions
		File copy = new File(directory, "copy");
		copy.mkdirs();
		Files.writeString(new File(copy, "A.java").toPath(), TEXT);
		createProject("copy", copy);
		runJobs();
		uploadCoverage("\"partiallyCoveredLines\":[],\"fullyCoveredLines\":[3],\"uncoveredLines\":[6]");
		runJobs();
	}

	@AfterAll
	static void stopServer() {
		server.close();
	}

	/** The table counts the covered method as tested and the other as an untested addition. */
	@Test
	@Order(1)
	void coveredMethodIsTested() throws Exception {
		HttpResponse<String> response = server.get("api/projects/files/test-gaps/metrics?" + INTERVAL);
		assertEquals(200, response.statusCode(), response.body());
		JsonNode states = MAPPER.readTree(response.body()).get(0).get("metrics").get(0);
		assertEquals("{\"GREEN\":1,\"RED\":1}", states.get("value").toString(), response.body());
		assertEquals(Map.of("f", "tested", "g", "untested addition"), statesByMethod());
	}

	/** The percentage is the share of test gaps among the changed methods. */
	@Test
	@Order(1)
	void percentageIsShareOfTestGaps() throws Exception {
		HttpResponse<String> response = server.get("api/projects/files/test-gaps/percentage?" + INTERVAL);
		assertEquals(200, response.statusCode(), response.body());
		assertEquals(0.5, Double.parseDouble(response.body()));
	}

	/**
	 * The treemap counts the methods by state; the trend goes from two untested methods at the commit to one tested at
	 * the upload.
	 */
	@Test
	@Order(1)
	void treemapAndTrend() throws Exception {
		HttpResponse<String> treemap = server.get("api/projects/files/test-gaps/treemap?" + INTERVAL);
		assertEquals(200, treemap.statusCode(), treemap.body());
		JsonNode counts = MAPPER.readTree(treemap.body()).get("stateCounts");
		assertEquals(1, counts.get("TESTED_CHURN").asInt(), treemap.body());
		assertEquals(1, counts.get("UNTESTED_ADDITION").asInt(), treemap.body());
		HttpResponse<String> trend = server.get("api/projects/files/test-gaps/trend?" + INTERVAL);
		assertEquals(200, trend.statusCode(), trend.body());
		JsonNode entries = MAPPER.readTree(trend.body());
		assertEquals("[0,2,0]", entries.get(0).get("value").toString(), trend.body());
		assertEquals("[1,1,0]", entries.get(entries.size() - 1).get("value").toString(), trend.body());
	}

	/** The badge is an SVG image that shows the percentage and the tested changes. */
	@Test
	@Order(1)
	void badgeShowsPercentage() throws Exception {
		HttpResponse<String> response = server.send(
				server.request("api/projects/files/test-gaps/badge?" + INTERVAL).setHeader("Accept", "image/svg+xml"));
		assertEquals(200, response.statusCode(), response.body());
		assertTrue(response.body().startsWith("<svg") && response.body().contains("50")
				&& response.body().contains("-tested changes: 1"), response.body());
	}

	/** A later upload that covers a line of the other method tests it too; the earlier test of the first stays. */
	@Test
	@Order(2)
	void laterUploadKeepsEarlierTests() throws Exception {
		uploadCoverage("\"partiallyCoveredLines\":[6],\"fullyCoveredLines\":[],\"uncoveredLines\":[3]");
		runJobs();
		assertEquals(Map.of("f", "tested", "g", "tested"), statesByMethod());
	}

	/** A change of a tested method is an untested change at the next commit; the unchanged method stays tested. */
	@Test
	@Order(3)
	void changedMethodIsUntestedChange() throws Exception {
		write(TEXT.replace("x - 1", "x - 2"), 3_000_000);
		runJobs();
		assertEquals(Map.of("f", "tested", "g", "untested change"), statesByMethod());
	}

	/** The history of the changed method holds its addition, its test and its change. */
	@Test
	@Order(4)
	void methodHistoryFollowsPredecessor() throws Exception {
		String[] region = csvColumnByMethod(2).get("g").split("-");
		HttpResponse<String> response = server.get("api/projects/files/methods/history/A.java?start-offset="
				+ region[0] + "&end-offset=" + region[1] + "&t=default:HEAD&partitions=unit");
		assertEquals(200, response.statusCode(), response.body());
		List<String> entries = new ArrayList<>();
		MAPPER.readTree(response.body()).get("methodEntries").forEach(entry -> entries.add(
				entry.get("testPartition").isNull() ? entry.get("methodChangeType").asText()
						: "tested in " + entry.get("testPartition").asText()));
		assertEquals(List.of("MODIFIED", "tested in unit", "ADDED"), entries, response.body());
	}

	/**
	 * No issue is linked to the commits: the change of the method is an unlinked change, while the methods of the
	 * import commit are left out.
	 */
	@Test
	@Order(4)
	void changesWithoutIssueAreUnlinked() throws Exception {
		assertEquals("true", server.get("api/projects/files/unlinked-changes?" + INTERVAL).body());
		HttpResponse<String> response = server.get("api/projects/files/unlinked-changes/treemap?" + INTERVAL);
		assertEquals(200, response.statusCode(), response.body());
		JsonNode unlinked = MAPPER.readTree(response.body());
		assertEquals(1, unlinked.get("commits").size(), response.body());
		JsonNode counts = unlinked.get("treemapData").get("stateCounts");
		assertEquals(1, counts.get("UNTESTED_CHANGE").asInt(), response.body());
		assertEquals(0, counts.get("UNTESTED_ADDITION").asInt(), response.body());
	}

	/**
	 * The POST variant of the unlinked changes takes the coverage sources from its form body: a user who may view only
	 * this project may not draw on the coverage of the other.
	 */
	@Test
	@Order(4)
	void unlinkedChangesPostReadsCoverageSourcesFromBody() throws Exception {
		assertEquals(204, server.put("api/users/una", "{\"username\":\"una\",\"firstName\":\"U\",\"lastName\":\"N\","
				+ "\"emailAddress\":\"\",\"aliases\":[],\"groupIds\":[],\"authenticator\":\"HashedStored\","
				+ "\"newPassword\":\"pw-una\"}").statusCode());
		assertEquals(204, server.post("api/roles/project-role-assignments/files", "{\"addedRoleAssignments\":[{"
				+ "\"subjectId\":\"una\",\"subjectType\":\"USER\",\"roleName\":\"Developer\"}],"
				+ "\"removedRoleAssignments\":[]}").statusCode());
		String key = server.send(server.request("api/auth/login/access-key").header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString("{\"username\":\"una\",\"password\":\"pw-una\"}")))
				.body().replace("\"", "");
		HttpRequest.Builder post = server.request("api/projects/files/unlinked-changes?" + INTERVAL)
				.setHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString(("una:" + key).getBytes()))
				.header("Content-Type", "application/x-www-form-urlencoded");
		assertEquals("true", server.send(post.copy().POST(HttpRequest.BodyPublishers.ofString("partitions=unit"))).body());
		assertEquals(403, server.send(post.POST(HttpRequest.BodyPublishers.ofString(
				"cross-annotation-project-patterns=copy"))).statusCode());
	}

	/** The executions of another project count for the methods at the same place (cross-annotation). */
	@Test
	@Order(1)
	void executionsOfOtherProjectCount() throws Exception {
		assertEquals(Map.of("f", "tested", "g", "untested addition"),
				csvColumnByMethod("copy", "&cross-annotation-project-patterns=files", 3));
	}

	/** Returns the state of each method, from the CSV of the test gaps. */
	private static Map<String, String> statesByMethod() throws Exception {
		return csvColumnByMethod(3);
	}

	/** Uploads the line coverage of the file (the JSON of its lines) to the partition "unit", at the current time. */
	private static void uploadCoverage(String lines) throws Exception {
		HttpResponse<String> response = server.post("api/projects/files/external-analysis/session?partition=unit"
				+ "&t=default:" + System.currentTimeMillis(), "");
		assertEquals(200, response.statusCode(), response.body());
		String session = "api/projects/files/external-analysis/session/" + response.body().replace("\"", "");
		assertEquals(204, server.post(session + "/external-analysis-import-infos", "{\"infos\":[{\"type\":"
				+ "\"line-coverage\",\"uniformPath\":\"A.java\",\"data\":{\"timestamp\":0,\"methodAccurate\":false,"
				+ lines + "}}]}").statusCode());
		assertEquals(204, server.post(session, "").statusCode());
	}

	/** Creates the project with a file-system connector on the folder. */
	private static void createProject(String name, File folder) throws Exception {
		assertEquals(201, server.createFileSystemProject(name, "Java (default)", folder, "fs", true).statusCode());
	}

	/** Returns a column of each method's row of the CSV of the test gaps. */
	private static Map<String, String> csvColumnByMethod(int column) throws Exception {
		return csvColumnByMethod("files", "", column);
	}

	/** Returns a column of each method's row of the CSV of the project's test gaps with the further parameters. */
	private static Map<String, String> csvColumnByMethod(String project, String parameters, int column)
			throws Exception {
		HttpResponse<String> response = server.send(server
				.request("api/projects/" + project + "/test-gaps.csv?" + INTERVAL + parameters)
				.setHeader("Accept", "text/csv"));
		assertEquals(200, response.statusCode(), response.body());
		Map<String, String> states = new TreeMap<>();
		String[] lines = response.body().split("\r?\n");
		for (int i = 1; i < lines.length; i++) {
			String[] columns = lines[i].split(",");
			states.put(columns[1], columns[column]);
		}
		return states;
	}

	private static void write(String text, long timestamp) throws Exception {
		Files.writeString(file.toPath(), text);
		Files.setLastModifiedTime(file.toPath(), FileTime.fromMillis(timestamp));
	}

	/** Runs the worker jobs after the next scheduling tick (every 10 s) but not the full minute's tick. */
	private static void runJobs() throws Exception {
		server.runWorkerJobsAfterNextTick(100);
	}
}
