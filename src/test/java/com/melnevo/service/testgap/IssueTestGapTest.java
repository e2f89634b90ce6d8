package com.melnevo.service.testgap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.solmerio.engine.service.TestServer.writeVersion;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.net.http.HttpResponse;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.service.TestServer;

/**
 * The test gaps of an issue: the methods that the commits naming the issue changed. The commits come from a
 * multi-version file system repository whose version folder of the issue lies on a branch named after it; the
 * analysis runs as worker jobs behind the licence check.
 */
class IssueTestGapTest {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	/** The file: methods f and g. */
	private static final String TEXT = "class A {\n\tint f() {\n\t\treturn 1;\n\t}\n"
			+ "\tint g() {\n\t\treturn 2;\n\t}\n}\n";

	/** The commit on the default branch, before the issue's commit. */
	private static final long FIRST = System.currentTimeMillis() - 86_400_000L;

	@TempDir
	static File directory;

	private static TestServer server;

	@BeforeAll
	static void createProjectAndRunItsJobs() throws Exception {
		File versions = new File(directory, "versions");
		writeVersion(versions, Long.toString(FIRST), "A.java", TEXT);
		writeVersion(versions, "TS-1_" + (FIRST + 3_600_000) + "_default." + FIRST, "A.java",
				TEXT.replace("return 2", "return 3"));
		// the issue's second commit only moves g
		writeVersion(versions, "TS-1_" + (FIRST + 7_200_000) + "_TS-1." + (FIRST + 3_600_000), "A.java",
				TEXT.replace("return 2", "return 3").replace("\tint g", "\n\n\tint g"));
		File data = new File(directory, "data");
		data.mkdirs();
		server = TestServer.start(data);
		server.setJavaProfile();
		assertEquals(204, server.openFolder(directory).statusCode());
		HttpResponse<String> project = server.post("api/projects", "{\"name\":\"Issues\",\"publicIds\":[\"issues\"],"
				+ "\"profile\":\"Java\",\"branchingConfiguration\":{\"branchConfigurations\":[{\"branchNamePattern\":"
				+ "\".*\",\"startDate\":\"1 year\"}]},\"connectors\":[{\"type\":\"Multi-Version File System\","
				+ "\"connectorIdentifierOptionName\":\"Repository identifier\",\"options\":{\"Input directory\":\""
				+ versions.getAbsolutePath()
				+ "\",\"Repository identifier\":\"mv\",\"Enable branch analysis\":\"true\"}},{\"type\":"
				+ "\"Commit Message Issues\",\"connectorIdentifierOptionName\":\"Issue Connector identifier\","
				+ "\"options\":{\"Issue Connector identifier\":\"msg\","
				+ "\"Issue ID pattern in commit messages\":\"(TS-\\\\d+)\"}}]}");
		assertEquals(201, project.statusCode(), project.body());
		// the scheduler learns of the new project asynchronously: run the jobs until the issue is extracted
		for (int attempt = 0; attempt < 50
				&& "0".equals(server.get("api/projects/issues/issues/count").body()); attempt++) {
			server.runWorkerJobs(80);
			Thread.sleep(100);
		}
		server.runWorkerJobs(80);
	}

	@AfterAll
	static void stopServer() {
		server.close();
	}

	/**
	 * Only the method that the issue's commit changed is analysed for the issue, as an untested change, also after a
	 * later commit of the issue moved it; the issue's summary counts it.
	 */
	@Test
	void issueHoldsItsChangedMethod() throws Exception {
		HttpResponse<String> response = server.send(server
				.request("api/projects/issues/test-gaps.csv?issue-id=msg%7CTS-1").setHeader("Accept", "text/csv"));
		assertEquals(200, response.statusCode(), response.body());
		Map<String, String> states = new TreeMap<>();
		String[] lines = response.body().split("\r?\n");
		for (int i = 1; i < lines.length; i++) {
			String[] columns = lines[i].split(",");
			states.put(columns[1], columns[3]);
		}
		assertEquals(Map.of("g", "untested change"), states, response.body());
		HttpResponse<String> summary = server.get("api/projects/issues/issues/msg%7CTS-1/tga-summary");
		assertEquals(200, summary.statusCode(), summary.body());
		JsonNode figures = MAPPER.readTree(summary.body());
		assertEquals(1, figures.get("numberOfChangedMethods").asInt(), summary.body());
		assertEquals(1, figures.get("numberOfTestGaps").asInt(), summary.body());
	}
}
