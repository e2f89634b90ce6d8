package com.melnevo.service.testgap;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.service.TestServer;

/**
 * The test coverage of an analyzed file, merged from the line coverage that uploads to several partitions hold; the
 * analysis and the uploads run as worker jobs behind the licence check.
 */
class AnalyzedCodeCoverageTest {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	@TempDir
	static File directory;

	private static TestServer server;

	@BeforeAll
	static void startServerWithAnalyzedProject() throws Exception {
		File sources = new File(directory, "sources");
		sources.mkdirs();
		File file = new File(sources, "A.java");
		Files.writeString(file.toPath(), "public class A {\n\tint f(int x) {\n\t\treturn x + 1;\n\t}\n}\n");
		// The file's fixed time of 1,000,000 ms lies before the uploads' commit time of 2,000,000
		// ms.
		Files.setLastModifiedTime(file.toPath(), FileTime.fromMillis(1_000_000));
		File data = new File(directory, "server");
		data.mkdirs();
		server = TestServer.start(data);
		server.createDefaultProfiles();
		assertEquals(204, server.openFolder(directory).statusCode());
		assertEquals(201, server.createFileSystemProject("files", "Java (default)", sources, "fs", true).statusCode());
		runJobs();
		uploadCoverage("unit", "\"fullyCoveredLines\":[],\"uncoveredLines\":[3]");
		uploadCoverage("ui", "\"fullyCoveredLines\":[3],\"uncoveredLines\":[]");
		runJobs();
	}

	@AfterAll
	static void stopServer() {
		server.close();
	}

	/** All partitions merge to the higher coverage of a line; one partition gives its own coverage. */
	@Test
	void coverageOfPartitionsIsMerged() throws Exception {
		JsonNode merged = json(server.get("api/projects/files/test-coverage/A.java?t=default:HEAD"));
		assertEquals("[3]", merged.get("fullyCoveredLines").toString(), merged.toString());
		JsonNode unit = json(server.get("api/projects/files/test-coverage/A.java?t=default:HEAD&partitions=unit"));
		assertEquals("[]", unit.get("fullyCoveredLines").toString(), unit.toString());
		assertEquals(true, unit.get("uncoveredLines").toString().contains("3"), unit.toString());
	}

	private static void uploadCoverage(String partition, String lines) throws Exception {
		HttpResponse<String> response = server
				.post("api/projects/files/external-analysis/session?partition=" + partition + "&t=default:2000000", "");
		assertEquals(200, response.statusCode(), response.body());
		// The session id comes back as a JSON string, so stripping the quotes leaves the bare id
		// for the path.
		String session = "api/projects/files/external-analysis/session/" + response.body().replace("\"", "");
		assertEquals(204, server.post(session + "/external-analysis-import-infos", "{\"infos\":[{\"type\":"
				+ "\"line-coverage\",\"uniformPath\":\"A.java\",\"data\":{\"timestamp\":0,\"methodAccurate\":false,"
				+ "\"partiallyCoveredLines\":[]," + lines + "}}]}").statusCode());
		assertEquals(204, server.post(session, "").statusCode());
	}

	/** Runs the worker jobs after the next scheduling tick (every 10 s) but not the full minute's tick. */
	private static void runJobs() throws Exception {
		server.runWorkerJobsAfterNextTick(100);
	}

	private static JsonNode json(HttpResponse<String> response) throws Exception {
		// Checking the status first fails with the response body as the message instead of a JSON
		// parse error.
		assertEquals(200, response.statusCode(), response.body());
		return MAPPER.readTree(response.body());
	}
}
