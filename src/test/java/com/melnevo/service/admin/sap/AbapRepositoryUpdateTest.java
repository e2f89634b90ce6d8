package com.melnevo.service.admin.sap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.service.TestServer;

/**
 * The update of the ABAP projects of an SAP system from the running server: a project reads the export of the SAP
 * connection "NPL" (a connector whose path suffix is "NPL/git"), and the update's synchronization job, run behind the
 * licence check, fails because the SAP system cannot be reached.
 */
class AbapRepositoryUpdateTest {

	@TempDir
	static File directory;

	private static TestServer server;

	/** The id of the first update, whose synchronization failed. */
	private static String updateId;

	@BeforeAll
	static void startServerAndFailUpdate() throws Exception {
		File sources = new File(directory, "sources");
		new File(sources, "NPL/git").mkdirs();
		File data = new File(directory, "data");
		data.mkdirs();
		server = TestServer.start(data);
		server.setJavaProfile();
		assertEquals(204, server.openFolder(sources).statusCode());
		// a port on which nothing listens
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		assertEquals(204, server.put("api/options/server/sap.abap.system%2FNPL", "{\"sapSystemId\":\"NPL\","
				+ "\"applicationServerHost\":\"127.0.0.1:" + port + "\",\"systemNumber\":\"00\",\"client\":\"001\","
				+ "\"user\":\"u\",\"password\":\"p\",\"includedNamespaces\":\"\",\"excludedNamespaces\":\"\"}")
				.statusCode());
		HttpResponse<String> project = server.post("api/projects", "{\"name\":\"abap\",\"publicIds\":[\"abap\"],"
				+ "\"profile\":\"Java\",\"connectors\":[{\"type\":\"File System\",\"connectorIdentifierOptionName\":"
				+ "\"Repository identifier\",\"options\":{\"Input directory\":\"" + TestServer.json(
						sources.getAbsolutePath()) + "\",\"Repository identifier\":\"fs\",\"Path suffix\":\"NPL/git\"}}],"
				+ "\"branchingConfiguration\":{\"branchConfigurations\":[{\"branchNamePattern\":\".*\","
				+ "\"startDate\":\"1 year\"}]}}");
		assertEquals(201, project.statusCode(), project.body());
		HttpResponse<String> update = server.post("api/sap-sysid-projects/NPL/update", "");
		assertEquals(200, update.statusCode(), update.body());
		updateId = update.body().replace("\"", "");
		assertEquals("true", server.get("api/sap-sysid-projects/NPL/is-updating/" + updateId).body());
		server.runWorkerJobsAfterNextTick(30);
	}

	@AfterAll
	static void stopServer() {
		server.close();
	}

	/** A failed synchronization ends its update: it no longer counts as updating, and the next update is a new one. */
	@Test
	void failedSynchronizationEndsUpdate() throws Exception {
		assertEquals("false", server.get("api/sap-sysid-projects/NPL/is-updating/" + updateId).body());
		HttpResponse<String> next = server.post("api/sap-sysid-projects/NPL/update", "");
		assertEquals(200, next.statusCode(), next.body());
		assertNotEquals(updateId, next.body().replace("\"", ""));
	}

	/** The failed job shows among the errors of the worker log and in its error frequency. */
	@Test
	void failedJobIsListedAmongWorkerErrors() throws Exception {
		String errors = server.get("api/logs/worker/errors").body();
		assertTrue(errors.contains("AbapIncrementalSynchronizeTrigger\",") && errors.contains("\"hasFailed\":true"),
				errors);
		String frequencies = server.get("api/logs/worker/frequencies").body();
		assertTrue(frequencies.matches("(?s).*\\{\"project\":\"Maintenance Jobs\",\"info\":\\d+,\"warn\":\\d+,"
				+ "\"error\":[1-9].*"), frequencies);
	}
}
