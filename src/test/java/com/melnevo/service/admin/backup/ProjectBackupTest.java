package com.melnevo.service.admin.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.service.TestServer;

/** Tests the backup of a project created through the API: its export, deletion and import. */
class ProjectBackupTest {

	@TempDir
	static File directory;

	private static TestServer server;

	@BeforeAll
	static void startServer() throws Exception {
		server = TestServer.start(directory);
		// a reload of the licence information creates the default analysis profiles
		assertEquals(200, server.get("api/license-info?reload=true").statusCode());
	}

	@AfterAll
	static void stopServer() {
		server.close();
	}

	/** A project exported alone, then deleted, is created again with its configuration by the import. */
	@Test
	void importOfProjectBackupCreatesProjectAgain() throws Exception {
		assertEquals(201, server.post("api/projects", "{\"name\":\"Shop\",\"publicIds\":[\"shop\"],"
				+ "\"profile\":\"Java (default)\",\"connectors\":[],\"description\":\"Web shop\",\"branchingConfiguration\":{\"branchConfigurations\":[{\"branchNamePattern\":\".*\",\"startDate\":\"1 year\"}]}}").statusCode());
		HttpResponse<String> export = server.send(server.request("api/backups/export")
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString("include-project=shop&backup-path="
						+ directory.getAbsolutePath())));
		String exportId = export.body().replace("\"", "");
		assertTrue(exportId.startsWith("shop-backup_"), exportId);
		assertTrue(runUntil("api/backups/export/" + exportId + "/status", "SUCCESS").contains("\"SUCCESS\""));

		assertEquals(204, server.delete("api/projects/shop").statusCode());
		runUntil("api/projects?include-deleting=true", "[]");
		assertEquals(404, server.get("api/projects/shop").statusCode());

		String importId = server.send(server.request("api/backups/import").header("Content-Type",
				"multipart/form-data; boundary=b").POST(HttpRequest.BodyPublishers.ofString(
						"--b\r\nContent-Disposition: form-data; name=\"backup-path\"\r\n\r\n"
								+ new File(directory, exportId).getAbsolutePath() + "\r\n--b--\r\n")))
				.body().replace("\"", "");
		String status = runUntil("api/backups/import/" + importId + "/status", "SUCCESS");
		assertTrue(status.contains("\"SUCCESS\""), status);
		String project = server.get("api/projects/shop/configuration").body();
		assertTrue(project.contains("\"description\":\"Web shop\""), project);
	}

	/**
	 * Runs the worker jobs until the answer of the path contains the text (jobs scheduled from outside enter the queue
	 * at the next scheduling tick, every ten seconds) and returns the answer.
	 */
	private static String runUntil(String path, String text) throws Exception {
		String answer = server.get(path).body();
		for (int i = 0; i < 40 && !answer.contains(text) && !answer.contains("FAILURE"); i++) {
			server.runWorkerJobs(10);
			Thread.sleep(500);
			answer = server.get(path).body();
		}
		return answer;
	}
}
