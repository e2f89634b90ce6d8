package com.melnevo.service.testimpact;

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

/**
 * Tests the SAP test events of a manual test. The project reads from no SAP connection, so the calls into the SAP
 * system are refused, while the test information is kept as the service says.
 */
class SapTestEventListenerServiceTest {

	@TempDir
	static File directory;

	private static TestServer server;

	@BeforeAll
	static void startServer() throws Exception {
		server = TestServer.start(directory);
		server.get("api/license-info?reload=true");
		HttpResponse<String> project = server.createProject("P1", "p1", "Java (default)");
		assertTrue(project.statusCode() < 300, project.body());
	}

	@AfterAll
	static void stopServer() {
		server.close();
	}

	private static HttpResponse<String> event(String path) throws Exception {
		return server.send(server.request("api/projects/p1/sap-test-event/" + path).header("Accept", "*/*")
				.POST(HttpRequest.BodyPublishers.noBody()));
	}

	/**
	 * A started test is kept even though the project reads from no SAP system; it blocks a second start of the same
	 * user, takes updates, and is removed by the reset.
	 */
	@Test
	void manualTestIsStartedUpdatedAndReset() throws Exception {
		HttpResponse<String> start = event("start?sap-user=TESTER&test-name=Login");
		assertEquals(400, start.statusCode(), start.body());
		assertTrue(start.body().contains("exactly one SAP connection"), start.body());
		assertTrue(event("start?sap-user=TESTER").body().contains("There is already a test running for user TESTER"));
		HttpResponse<String> update = event("update?sap-user=TESTER&result=PASSED&message=fine");
		assertEquals(200, update.statusCode(), update.body());
		assertTrue(update.body().startsWith("Information of SAP Test were updated"), update.body());
		assertEquals(400, event("reset/TESTER").statusCode());
		assertEquals(400, event("start?sap-user=TESTER").statusCode());
		assertTrue(event("start?sap-user=TESTER").body().contains("already a test running"));
		assertTrue(server.get("api/projects/p1/sap-test-event/log/none").body().startsWith("No logging information"));
	}
}
