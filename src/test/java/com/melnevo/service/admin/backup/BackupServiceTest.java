package com.melnevo.service.admin.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.service.TestServer;

/** Tests the backup export and import jobs of the running server. */
class BackupServiceTest {

	/** An event announcement, global data that a backup holds. */
	private static final String EVENT = "{\"eventId\":\"%s\",\"startIsoDateTime\":\"2026-01-01T00:00\","
			+ "\"endIsoDateTime\":\"2026-02-01T00:00\",\"timezone\":\"UTC\",\"headline\":\"Maintenance\","
			+ "\"description\":\"Down for an hour\",\"learnMoreUrl\":\"https://example.org\"}";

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
	 * An export of the global data runs as a job, reports success in its status and summary, and its download,
	 * imported after the data was deleted, brings the data back.
	 */
	@Test
	void importOfExportedBackupRestoresGlobalData() throws Exception {
		assertEquals(204, server.put("api/event-announcement/events/ev1", EVENT.formatted("ev1")).statusCode());
		String exportId = exportGlobalData();
		assertTrue(runJob("api/backups/export/" + exportId + "/status").contains("\"SUCCESS\""));
		assertTrue(server.get("api/backups/export/summary").body().contains(exportId));

		HttpResponse<byte[]> download = HttpClient.newHttpClient().send(
				server.request("api/backups/export/" + exportId + "/download").header("Accept", "*/*").GET().build(),
				HttpResponse.BodyHandlers.ofByteArray());
		assertEquals(200, download.statusCode());
		assertEquals(204, server.delete("api/event-announcement/delete/ev1").statusCode());
		assertEquals("[]", server.get("api/event-announcement/events").body());

		String importId = importBackup(download.body());
		assertTrue(runJob("api/backups/import/" + importId + "/status").contains("\"SUCCESS\""));
		assertTrue(server.get("api/backups/import/summary").body().contains(importId));
		assertTrue(server.get("api/event-announcement/events").body().contains("\"headline\":\"Maintenance\""));
	}

	/**
	 * The legacy endpoints export the global data into a file of a given folder and import it from that path, which
	 * brings the data back and turns the shadow mode on as asked.
	 */
	@Test
	void legacyExportAndImportThroughBackupPath() throws Exception {
		assertEquals(204, server.put("api/event-announcement/events/legacy", EVENT.formatted("legacy")).statusCode());
		File folder = new File(directory, "legacy-backups");
		assertTrue(folder.mkdir());
		String exportId = multipart("export-backup", "backup-global", "on", "backup-path", folder.getAbsolutePath());
		assertTrue(runJob("backup-export-status/" + exportId).contains("\"SUCCESS\""));
		File[] backups = folder.listFiles();
		assertEquals(1, backups.length);

		assertEquals(204, server.delete("api/event-announcement/delete/legacy").statusCode());
		String importId = multipart("import-backup", "shadow-mode", "on", "backup-path", backups[0].getAbsolutePath());
		assertTrue(runJob("backup-import-status/" + importId).contains("\"SUCCESS\""));
		assertTrue(server.get("api/event-announcement/events").body().contains("\"eventId\":\"legacy\""));
		assertEquals("true", server.send(server.request("api/shadow-mode").header("Accept", "text/plain").GET()).body());
		assertEquals(204, server.put("api/options/server/ts.shadow-mode", "{\"enabled\":false}").statusCode());
	}

	/** An upload that is no backup archive makes the import job fail, as its status tells. */
	@Test
	void importOfBrokenArchiveFails() throws Exception {
		String importId = importBackup("no zip".getBytes(StandardCharsets.UTF_8));
		assertTrue(runJob("api/backups/import/" + importId + "/status").contains("\"FAILURE\""));
	}

	/** The TSDB storage offers no storage snapshots: the service says so and refuses to take one. */
	@Test
	void storageSnapshotIsRefusedForTsdb() throws Exception {
		assertEquals("false", server.get("api/storage-snapshot").body());
		HttpResponse<String> response = server.send(server.request("api/storage-snapshot")
				.header("Content-Type", "multipart/form-data; boundary=b").POST(HttpRequest.BodyPublishers.ofString(
						"--b\r\nContent-Disposition: form-data; name=\"target\"\r\n\r\n"
								+ new File(directory, "snapshot.zip").getAbsolutePath() + "\r\n--b--\r\n")));
		assertEquals(400, response.statusCode());
		assertTrue(response.body().contains("does not support snapshot backups"), response.body());
	}

	/** The status and the download of an unknown backup are not found. */
	@Test
	void unknownBackupIsNotFound() throws Exception {
		assertEquals(404, server.get("api/backups/export/unknown/status").statusCode());
		assertEquals(404, server.get("api/backups/import/unknown/status").statusCode());
		assertEquals(404, server.get("api/backups/export/unknown/download").statusCode());
	}

	/**
	 * Runs the worker jobs until the job's status is no longer in progress (jobs scheduled from outside enter the
	 * queue at the next scheduling tick, every ten seconds) and returns the status.
	 */
	static String runJob(String statusPath) throws Exception {
		String status = server.get(statusPath).body();
		for (int i = 0; i < 30 && status.contains("\"IN_PROGRESS\""); i++) {
			server.runWorkerJobs(10);
			Thread.sleep(500);
			status = server.get(statusPath).body();
		}
		return status;
	}

	/** Posts the given pairs of field name and value as multipart form and returns the plain answer. */
	private static String multipart(String path, String... fields) throws Exception {
		String boundary = "----backup-test";
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < fields.length; i += 2) {
			body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(fields[i])
					.append("\"\r\n\r\n").append(fields[i + 1]).append("\r\n");
		}
		body.append("--").append(boundary).append("--\r\n");
		HttpResponse<String> response = server.send(server.request(path).header("Accept", "*/*")
				.header("Content-Type", "multipart/form-data; boundary=" + boundary)
				.POST(HttpRequest.BodyPublishers.ofString(body.toString())));
		assertEquals(200, response.statusCode(), response.body());
		return response.body().trim();
	}

	private static String exportGlobalData() throws Exception {
		HttpResponse<String> response = server.send(server.request("api/backups/export")
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString("backup-global=true")));
		assertEquals(200, response.statusCode(), response.body());
		return response.body().replace("\"", "");
	}

	private static String importBackup(byte[] archive) throws Exception {
		HttpResponse<String> response = server.postFile("api/backups/import", "backup", "backup.zip", archive);
		assertEquals(200, response.statusCode(), response.body());
		return response.body().replace("\"", "");
	}
}
