package org.solmerio.engine.service.logs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.http.HttpRequest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.service.TestServer;

/** Tests the log services of the running server, and the performance data that a job leaves. */
class LogServicesTest {

	@TempDir
	static File directory;

	private static TestServer server;

	/** Starts the server and runs one job: a backup export. */
	@BeforeAll
	static void startServer() throws Exception {
		server = TestServer.start(directory);
		String exportId = server.send(server.request("api/backups/export")
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString("backup-global=true"))).body().replace("\"", "");
		// jobs scheduled from outside enter the queue at the next scheduling tick, every ten seconds
		for (int i = 0; i < 30 && server.get("api/backups/export/" + exportId + "/status").body()
				.contains("IN_PROGRESS"); i++) {
			server.runWorkerJobs(10);
			Thread.sleep(500);
		}
	}

	@AfterAll
	static void stopServer() {
		server.close();
	}

	/**
	 * A reported JavaScript error is listed in the global log, found by a filter, shown in detail and gone after the
	 * log was deleted.
	 */
	@Test
	void javaScriptErrorIsReportedListedAndDeleted() throws Exception {
		assertEquals(204, server.post("api/logs/javascript-errors/report",
				"{\"errorMessage\":\"boom is not defined\",\"url\":\"http://localhost/dashboard\","
						+ "\"userAgent\":\"Mozilla/5.0 (X11; Linux x86_64) Firefox/120.0\"}").statusCode());
		String log = server.get("api/logs/javascript-errors").body();
		assertTrue(log.contains("\"totalMatches\":1"), log);
		assertTrue(log.contains("boom is not defined"), log);
		assertTrue(server.get("api/logs/javascript-errors?filterRegex=boom").body().contains("\"totalMatches\":1"));
		assertTrue(server.get("api/logs/javascript-errors?filterRegex=other").body().contains("\"totalMatches\":0"));

		Matcher timestamp = Pattern.compile("\"timestamp\":(\\d+)").matcher(log);
		assertTrue(timestamp.find());
		String detail = server.get("api/logs/javascript-errors/details/" + timestamp.group(1)).body();
		assertTrue(detail.contains("\"message\":\"boom is not defined\""), detail);

		assertEquals(204, server.delete("api/logs/javascript-errors").statusCode());
		assertTrue(server.get("api/logs/javascript-errors").body().contains("\"totalMatches\":0"));
	}

	/** A JavaScript error reported for a project keeps its whole stack trace in the project's log. */
	@Test
	void javaScriptErrorOfProjectKeepsStacktrace() throws Exception {
		server.setJavaProfile();
		assertEquals(201, server.createProject("P1", "p1", "Java").statusCode());
		assertEquals(204, server.post("api/logs/javascript-errors/report",
				"{\"errorMessage\":\"boom is not defined\\n at draw (chart.js:7)\",\"url\":\"http://localhost/dashboard\","
						+ "\"userAgent\":\"Firefox/120.0\",\"project\":\"p1\"}").statusCode());
		String log = server.get("api/projects/p1/logs/javascript-errors").body();
		assertTrue(log.contains("at draw (chart.js:7)"), log);
	}

	/** The service log holds each request, failed requests among its errors. */
	@Test
	void serviceLogRecordsRequestsAndErrors() throws Exception {
		server.get("api/version");
		assertEquals(404, server.get("api/backups/export/none/status").statusCode());
		String log = server.get("api/logs/service?filterRegex=api/version").body();
		assertTrue(log.contains("\"target\":\"api/version\""), log);
		String errors = server.get("api/logs/service/errors").body();
		assertTrue(errors.contains("api/backups/export/none/status"), errors);
		assertTrue(!errors.contains("\"target\":\"api/version\""), errors);
	}

	/** Deleting log entries without a level deletes the matching entries of every level, errors too. */
	@Test
	void deletionWithoutLevelDeletesErrors() throws Exception {
		assertEquals(404, server.get("api/backups/export/gone/status").statusCode());
		assertTrue(server.get("api/logs/service/errors").body().contains("export/gone"));
		assertEquals(204, server.delete("api/logs/service?filterRegex=export/gone").statusCode());
		assertFalse(server.get("api/logs/service/errors").body().contains("export/gone"));
	}

	/** A backup import is logged as a critical event. */
	@Test
	void backupImportIsCriticalEvent() throws Exception {
		assertEquals(200, server.postFile("api/backups/import", "backup", "backup.zip", new byte[0]).statusCode());
		String events = server.get("api/logs/critical-events").body();
		assertTrue(events.contains("Backup import event"), events);
	}

	/** The worker log lists the job with its trigger, counted among the maintenance jobs' infos. */
	@Test
	void workerLogRecordsJob() throws Exception {
		String log = server.get("api/logs/worker").body();
		assertTrue(log.contains("\"triggerName\":\"com.melnevo.index.backup.write.BackupExportTrigger\""), log);
		assertTrue(log.contains("\"hasFailed\":false"), log);
		String frequencies = server.get("api/logs/worker/frequencies").body();
		// other maintenance jobs may have run in the same scheduling rounds
		assertTrue(frequencies.matches("(?s).*\\{\"project\":\"Maintenance Jobs\",\"info\":[1-9]\\d*,.*"), frequencies);
	}

	/** The performance aggregates count the job under its trigger. */
	@Test
	void performanceAggregatesCountJob() throws Exception {
		String csv = server.send(server.request("api/debug/performance/trigger/aggregate.csv").header("Accept", "*/*")
				.GET()).body();
		assertTrue(csv.matches("(?s).*\\nMaintenance Jobs;[^;]*;[^\\n]*BackupExportTrigger;1;.*"), csv);
	}
}
