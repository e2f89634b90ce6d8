package com.melnevo.service.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.service.TestServer;

/** Tests the administration services of the running server: instance comparison, database maintenance, SAP. */
class AdminServicesTest {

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
	 * Two snapshots of the instance are created as jobs and compared, the second one fetched from the instance as
	 * remote one; the comparison and the snapshots are deleted afterwards.
	 */
	@Test
	void snapshotsAreCreatedComparedAndDeleted() throws Exception {
		String first = form("api/instance-comparison/snapshots", "project-inclusion-pattern=.*");
		String second = form("api/instance-comparison/snapshots", "project-inclusion-pattern=.*");
		assertEquals("\"SUCCESS\"", runJob("api/instance-comparison/snapshots/" + first + "/status"));
		assertEquals("\"SUCCESS\"", runJob("api/instance-comparison/snapshots/" + second + "/status"));

		String[] credentials = new String(Base64.getDecoder().decode(server.request("").build().headers()
				.firstValue("Authorization").orElseThrow().substring("Basic ".length())), StandardCharsets.UTF_8)
				.split(":", 2);
		String comparison = form("api/instance-comparison/comparisons", "local-snapshot-id=" + first
				+ "&remote-snapshot-id=" + second + "&remote-url="
				+ URLEncoder.encode(server.uri("").toString(), StandardCharsets.UTF_8) + "&remote-user="
				+ credentials[0] + "&remote-access-token=" + credentials[1]);
		assertEquals("\"SUCCESS\"", runJob("api/instance-comparison/comparisons/" + comparison + "/status"));
		assertTrue(server.get("api/instance-comparison/snapshots/" + first + "/comparisons/ids").body()
				.contains(comparison));

		assertEquals(204, server.delete("api/instance-comparison/comparisons/" + comparison).statusCode());
		assertEquals(204, server.delete("api/instance-comparison/snapshots/" + first).statusCode());
		assertEquals(404, server.get("api/instance-comparison/snapshots/" + first + "/status").statusCode());
	}

	/** A snapshot whose remote comparison can't be requested is refused with 400, but its creation runs. */
	@Test
	void snapshotIsCreatedThoughRemoteRequestFails() throws Exception {
		HttpResponse<String> response = server.send(server.request("api/instance-comparison/snapshots")
				.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(
						"schedule-remote-comparison=on&remote-url=none&remote-user=u&remote-access-token=t")));
		assertEquals(400, response.statusCode(), response.body());
		String newest = server.get("api/instance-comparison/snapshots/ids").body().split("\"")[1];
		assertEquals("\"SUCCESS\"", runJob("api/instance-comparison/snapshots/" + newest + "/status"));
	}

	/** The TSDB store of the server cannot be compacted (its page offers it all the same); the cleanup is scheduled. */
	@Test
	void compactionIsRefusedForTsdbAndCleanupIsScheduled() throws Exception {
		assertTrue(server.send(server.request("api/database-compaction").setHeader("Accept", "text/html").GET()).body()
				.contains("<form method=\"post\">"));
		HttpResponse<String> compaction = server.send(server.request("api/database-compaction")
				.POST(HttpRequest.BodyPublishers.noBody()));
		assertEquals(400, compaction.statusCode());
		assertTrue(compaction.body().contains("does not support compaction"), compaction.body());
		assertEquals(204, server.send(server.request("api/database-cleanup").POST(HttpRequest.BodyPublishers.noBody()))
				.statusCode());
	}

	/**
	 * The scheduler page offers its form; a known command posted as that form is sent to the scheduler, an unknown
	 * one is refused.
	 */
	@Test
	void schedulerCommandIsSentOrRefused() throws Exception {
		assertTrue(server.send(server.request("api/scheduler").setHeader("Accept", "text/html").GET()).body()
				.contains("<input type=\"text\" name=\"command\""));
		for (String command : new String[] { "RELOAD", "RESTART" }) {
			HttpResponse<String> response = server.send(server.request("api/scheduler")
					.header("Content-Type", "multipart/form-data; boundary=b")
					.POST(HttpRequest.BodyPublishers.ofString("--b\r\nContent-Disposition: form-data; "
							+ "name=\"command\"\r\n\r\n" + command + "\r\n--b--\r\n")));
			assertEquals(command.equals("RELOAD"), response.statusCode() == 204, response.body());
		}
	}

	/**
	 * A SAP connection configured in the server options is listed by its identifier; the SAP JCo library is not
	 * loaded; a connection that is not configured is not found.
	 */
	@Test
	void sapConnectionsAreListed() throws Exception {
		assertEquals(204, server.put("api/options/server/sap.abap.system%2FNPL", "{\"sapSystemId\":\"NPL\","
				+ "\"applicationServerHost\":\"127.0.0.1\",\"systemNumber\":\"00\",\"client\":\"001\","
				+ "\"user\":\"u\",\"password\":\"p\",\"includedNamespaces\":\"\",\"excludedNamespaces\":\"\"}")
				.statusCode());
		assertEquals("[\"NPL\"]", server.get("api/sap-connection-identifiers").body());
		assertEquals("false", server.get("api/sap-jco-loaded").body());
		assertEquals(404, server.delete("api/sap-history-id-lock/OTHER").statusCode());
	}

	/**
	 * Runs the worker jobs until the status is no longer in progress (jobs scheduled from outside enter the queue at
	 * the next scheduling tick, every ten seconds) and returns it.
	 */
	private static String runJob(String statusPath) throws Exception {
		String status = server.get(statusPath).body();
		for (int i = 0; i < 30 && status.contains("IN_PROGRESS"); i++) {
			server.runWorkerJobs(10);
			Thread.sleep(500);
			status = server.get(statusPath).body();
		}
		return status;
	}

	private static String form(String path, String body) throws Exception {
		HttpResponse<String> response = server.send(server.request(path)
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(body)));
		assertEquals(200, response.statusCode(), response.body());
		return response.body().replace("\"", "");
	}
}
