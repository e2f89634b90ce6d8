/*
 * Starts a bare server and checks the Jira gadget descriptor and thumbnail services, before and
 * after the server base URL option is set.
 */
package com.melnevo.service.gadgets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.service.TestServer;

/** The Jira dashboard gadget from the running server. */
class JiraGadgetServiceTest {

	@TempDir
	static File dir;

	private static TestServer server;

	@BeforeAll
	static void startServer() throws Exception {
		server = TestServer.start(dir);
	}

	@AfterAll
	static void stopServer() {
		server.close();
	}

	/** The gadget descriptor is refused until a base URL is set, then points at it. */
	@Test
	void gadgetDescriptorPointsAtBaseUrl() throws Exception {
		// Without a base URL the descriptor has no address to point at, so it is refused.
		assertEquals(400, gadget().statusCode());
		// Setting the ts.base-url option makes the descriptor link dashboard.html under that URL.
		assertEquals(204, server.put("api/options/server/ts.base-url", "{\"url\":\"http://localhost:8080/\"}")
				.statusCode());
		HttpResponse<String> gadget = gadget();
		assertEquals(200, gadget.statusCode(), gadget.body());
		assertTrue(gadget.body().contains("href=\"http://localhost:8080/dashboard.html\""), gadget.body());
		// The thumbnail is served as PNG, with no base URL needed.
		assertEquals(200, server.send(server.request("api/gadgets/jira/dashboard-thumbnail.png")
				.header("Accept", "image/png").GET()).statusCode());
	}

	/**
	 * Asks for the descriptor as XML through the Accept header.
	 */
	private static HttpResponse<String> gadget() throws Exception {
		return server.send(server.request("api/gadgets/jira/dashboard.xml").header("Accept", "application/xml").GET());
	}
}
