package com.melnevo.index.issues.jira.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.melnevo.index.issues.BugTrackerException;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.service.TestServer;

/**
 * Tests the Jira client against a local HTTP server that answers the project list for one user, and the debug
 * endpoint that lists the projects of an account through it.
 */
class JiraClientTest {

	@TempDir
	static File directory;

	private static HttpServer jira;

	private static String jiraUrl;

	@BeforeAll
	static void startJira() throws Exception {
		jira = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		jira.createContext("/jira/rest/api/2/project", exchange -> {
			String expected = "Basic " + java.util.Base64.getEncoder()
					.encodeToString("user:secret".getBytes(StandardCharsets.UTF_8));
			byte[] body = "[{\"key\":\"ABC\",\"name\":\"Alpha\"},{\"key\":\"XYZ\",\"name\":\"Omega\"}]"
					.getBytes(StandardCharsets.UTF_8);
			if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				exchange.sendResponseHeaders(401, -1);
			} else {
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		jira.start();
		jiraUrl = "http://127.0.0.1:" + jira.getAddress().getPort() + "/jira/";
	}

	@AfterAll
	static void stopJira() {
		jira.stop(0);
	}

	/** The debug endpoint lists the projects that the account's user may access. */
	@Test
	void accessibleProjectsOfAccount() throws Exception {
		try (TestServer server = TestServer.start(directory)) {
			assertEquals(200, server.addAccount("jira", jiraUrl, "user", "secret").statusCode());
			HttpResponse<String> projects = server
					.send(server.request("api/debug/accessible-jira-projects/jira").header("Accept", "text/plain"));
			assertEquals(200, projects.statusCode(), projects.body());
			assertEquals("Jira projects accessible by Melnevo's Jira user for account 'jira':\nABC(Alpha),XYZ(Omega)",
					projects.body());
		}
	}

	/** Only the projects with the given keys are returned; a refused login is an error. */
	@Test
	void filtersByKeyAndReportsRefusedLogin() throws Exception {
		assertEquals(Map.of("XYZ", "Omega"), JiraClient.getProjectNamesByKey(jiraUrl, "user", "secret", List.of("XYZ")));
		assertThrows(BugTrackerException.class, () -> JiraClient.getProjectNamesByKey(jiraUrl, "user", "wrong", List.of()));
	}
}
