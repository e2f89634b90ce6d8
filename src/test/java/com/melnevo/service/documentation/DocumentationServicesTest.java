package com.melnevo.service.documentation;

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

/** Tests the documentation pages of the running server: the index documentation and the documentation pages. */
class DocumentationServicesTest {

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

	/** The index documentation lists the global stores of the schema with their class, for a logged-in user. */
	@Test
	void indexDocListsGlobalStores() throws Exception {
		HttpResponse<String> login = server.send(server.request("api/auth/login")
				.header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString("{\"username\":\"admin\",\"password\":\"admin\"}")));
		String cookie = login.headers().firstValue("Set-Cookie").orElseThrow().split(";", 2)[0];
		HttpResponse<String> page = server.send(server.request("indexdoc.html").header("Accept", "text/html")
				.header("Cookie", cookie).GET());
		assertEquals(200, page.statusCode(), page.body());
		assertTrue(page.body().contains("<h2>event-announcements</h2>"), page.body());
		assertTrue(page.body().contains("Class: com.melnevo.index.event_announcement.EventAnnouncementIndex"));
		assertTrue(page.body().contains("No projects found!"));
	}

	/**
	 * A folder of the documentation is served by its index page, whose root-relative links point into the
	 * documentation; a page that does not exist is an error.
	 */
	@Test
	void documentationPagesAreServedWithPatchedLinks() throws Exception {
		HttpResponse<String> page = html("documentation/");
		assertEquals(200, page.statusCode());
		assertTrue(page.body().contains("href=\"/documentation/\""), page.body());
		assertEquals(500, html("documentation/missing.html").statusCode());
	}

	private static HttpResponse<String> html(String path) throws Exception {
		return server.send(server.request(path).header("Accept", "text/html").GET());
	}
}
