package com.melnevo.service.testgap;

import static org.junit.jupiter.api.Assertions.assertEquals;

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
 * Line coverage uploaded through an external upload session and processed by the worker jobs (behind the licence
 * check) is answered by the coverage partitions and the test gap coverage sources.
 */
class CoverageUploadTest {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	@TempDir
	static File dir;

	private static TestServer server;

	@BeforeAll
	static void startServerWithProject() throws Exception {
		server = TestServer.start(dir);
		server.setJavaProfile();
		assertEquals(201, server.createProject("P1", "p1", "Java").statusCode());
		uploadCoverage("unit", "cov:1700000000000", "src/A.java");
		uploadCoverage("ui", "cov:1700000100000", "src/B.java");
		processUploads();
	}

	@AfterAll
	static void stopServer() {
		server.close();
	}

	/** A file lists the partitions that hold coverage for it, with their last upload (integrated after its commit). */
	@Test
	void coveragePartitionsOfAFile() throws Exception {
		JsonNode partitions = json(server.get("api/projects/p1/test-coverage-partitions/src/A.java?t=cov:HEAD"));
		assertEquals(1, partitions.size(), partitions.toString());
		assertEquals("unit", partitions.get(0).get("name").asText());
		assertEquals(1700000000001L, partitions.get(0).get("lastUpload").asLong());
	}

	/** The test gap overview lists the uploads of the requested partitions in the interval. */
	@Test
	void testGapOverviewListsCoverageUploads() throws Exception {
		JsonNode sources = json(server.get("api/projects/p1/test-gaps/overview?partitions=unit&partitions=ui"
				+ "&baseline=1600000000000&end=cov:HEAD"));
		assertEquals(2, sources.size(), sources.toString());
		assertEquals("ui", sources.get(0).get("partition").asText());
		assertEquals(1700000100001L, sources.get(0).get("lastUploadTimestamp").asLong());
		assertEquals("unit", sources.get(1).get("partition").asText());
		assertEquals(1700000000001L, sources.get(1).get("firstUploadTimestamp").asLong());
	}

	/** An upload to a partition replaces the partition's coverage; a deleted partition loses its coverage. */
	@Test
	void reuploadReplacesAndDeletionRemovesCoverage() throws Exception {
		uploadCoverage("replaced", "cov:1700000300000", "src/D.java");
		uploadCoverage("doomed", "cov:1700000300000", "src/F.java");
		processUploads();
		uploadCoverage("replaced", "cov:1700000400000", "src/E.java");
		assertEquals(204, server.delete("api/projects/p1/external-analysis/partitions/doomed").statusCode());
		processUploads();

		assertEquals(0, json(server.get("api/projects/p1/test-coverage-partitions/src/D.java?t=cov:HEAD")).size());
		assertEquals("replaced", json(server.get("api/projects/p1/test-coverage-partitions/src/E.java?t=cov:HEAD"))
				.get(0).get("name").asText());
		assertEquals(0, json(server.get("api/projects/p1/test-coverage-partitions/src/F.java?t=cov:HEAD")).size());
	}

	private static void uploadCoverage(String partition, String commit, String path) throws Exception {
		HttpResponse<String> response = server
				.post("api/projects/p1/external-analysis/session?partition=" + partition + "&t=" + commit, "");
		assertEquals(200, response.statusCode(), response.body());
		String session = "api/projects/p1/external-analysis/session/" + response.body().replace("\"", "");
		assertEquals(204, server.post(session + "/external-analysis-import-infos", "{\"infos\":[{\"type\":"
				+ "\"line-coverage\",\"uniformPath\":\"" + path + "\",\"data\":{\"timestamp\":0,\"methodAccurate\":false,"
				+ "\"fullyCoveredLines\":[1,2],\"partiallyCoveredLines\":[],\"uncoveredLines\":[3]}}]}").statusCode());
		assertEquals(204, server.post(session, "").statusCode());
	}

	/** Runs the worker jobs after the next scheduling tick (every 10 s) but not the full minute's tick. */
	private static void processUploads() throws Exception {
		server.runWorkerJobsAfterNextTick(20);
	}

	private static JsonNode json(HttpResponse<String> response) throws Exception {
		assertEquals(200, response.statusCode(), response.body());
		return MAPPER.readTree(response.body());
	}
}
