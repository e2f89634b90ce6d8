/*
 * Drives the dashboard, static badge and quality report endpoints over HTTP against one server
 * that is started once per class in a temporary directory and shared by every test. Dashboards are
 * addressed by owner and name joined with a slash sent as %2F, so the qualified name stays one
 * path segment. The tests use distinct dashboard names (D1, Shared, Private), so the dashboards
 * that one test leaves behind don't affect the others, whatever order they run in.
 */
package com.melnevo.service.dashboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.service.TestServer;

/** Tests the dashboards, the static badges and the checks of quality reports through the running server. */
class DashboardApiTest {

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
	 * Builds the dashboard JSON by plain concatenation: name, comment and widgets go in unescaped,
	 * so they must hold no quotes or backslashes. Widgets is a comma-separated list of widget
	 * objects, and an empty string gives an empty widget array. Owner and author are always admin,
	 * and the access list is empty.
	 */
	private static String dashboard(String name, String comment, String widgets) {
		return "{\"name\":\"" + name + "\",\"owner\":\"admin\",\"author\":\"admin\",\"comment\":\"" + comment
				+ "\",\"accessEntries\":[],\"descriptor\":{\"widgets\":[" + widgets + "]}}";
	}

	/** A dashboard is created, read, listed, updated, exported and deleted. */
	@Test
	void dashboardLifecycle() throws Exception {
		// The new dashboard is then addressed as admin%2FD1, owner first, and the read below must
		// return the widget's project p1 unchanged.
		assertEquals(204, server.post("api/dashboards", dashboard("D1", "first", "{\"project\":\"p1\"}")).statusCode());
		HttpResponse<String> read = server.get("api/dashboards/admin%2FD1");
		assertEquals(200, read.statusCode(), read.body());
		assertTrue(read.body().contains("\"comment\":\"first\"") && read.body().contains("\"project\":\"p1\""),
				read.body());
		assertTrue(server.get("api/dashboards").body().contains("\"name\":\"D1\""));

		// The update also empties the widget list, and only the new comment is checked afterwards.
		assertEquals(204, server.put("api/dashboards/admin%2FD1", dashboard("D1", "second", "")).statusCode());
		assertTrue(server.get("api/dashboards/admin%2FD1").body().contains("\"comment\":\"second\""));
		HttpResponse<String> export = server.get("api/dashboards/admin%2FD1/export");
		assertEquals(200, export.statusCode(), export.body());
		// The export is matched with spaces around the colon, because its JSON is formatted
		// differently from the read response.
		assertTrue(export.body().contains("\"comment\" : \"second\""), export.body());

		assertEquals(204, server.delete("api/dashboards/admin%2FD1").statusCode());
		// After the delete, the exist endpoint answers the bare text false rather than a 404.
		assertEquals("false", server.get("api/dashboards/admin%2FD1/exist").body());
		assertEquals(404, server.get("api/dashboards/admin%2FD1").statusCode());
	}

	/**
	 * A dashboard shared with a user for reading is listed and readable for that user but not writable; a dashboard
	 * that is not shared is neither listed nor readable.
	 */
	@Test
	void sharedDashboardIsVisibleToTheUserItIsSharedWith() throws Exception {
		// Bob gets a stored hashed password, so he can trade it for an access key below.
		assertEquals(204, server.put("api/users/bob", "{\"username\":\"bob\",\"firstName\":\"Bob\",\"lastName\":\"B\","
				+ "\"emailAddress\":\"bob@example.org\",\"aliases\":[],\"groupIds\":[],\"authenticator\":\"HashedStored\","
				+ "\"newPassword\":\"secret-bob\"}").statusCode());
		// Replaces the empty access list with a single entry that gives user bob READ rights.
		String shared = dashboard("Shared", "", "").replace("\"accessEntries\":[]",
				"\"accessEntries\":[{\"type\":\"USER\",\"name\":\"bob\",\"accessRight\":\"READ\"}]");
		assertEquals(204, server.post("api/dashboards", shared).statusCode());
		assertEquals(204, server.post("api/dashboards", dashboard("Private", "", "")).statusCode());

		// The access key comes back as a JSON string; its quotes are stripped before it is
		// Base64-encoded with the user name as Basic credentials.
		HttpResponse<String> key = server.send(server.request("api/auth/login/access-key")
				.header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString("{\"username\":\"bob\",\"password\":\"secret-bob\"}")));
		String bob = "Basic " + Base64.getEncoder()
				.encodeToString(("bob:" + key.body().replace("\"", "")).getBytes(StandardCharsets.UTF_8));

		// setHeader replaces any Authorization that server.request already carries, so these
		// requests run as bob alone.
		HttpResponse<String> list = server.send(server.request("api/dashboards").setHeader("Authorization", bob));
		assertEquals(200, list.statusCode(), list.body());
		assertTrue(list.body().contains("\"name\":\"Shared\"") && !list.body().contains("\"name\":\"Private\""),
				list.body());
		assertEquals(200, server.send(server.request("api/dashboards/admin%2FShared").setHeader("Authorization", bob))
				.statusCode());
		// A dashboard that isn't shared is answered with 403 for bob, not with 404.
		assertEquals(403, server.send(server.request("api/dashboards/admin%2FPrivate").setHeader("Authorization", bob))
				.statusCode());
		// READ access alone doesn't permit an update, even when the body is unchanged.
		assertEquals(403, server.send(server.request("api/dashboards/admin%2FShared").setHeader("Authorization", bob)
				.header("Content-Type", "application/json").PUT(HttpRequest.BodyPublishers.ofString(shared)))
				.statusCode());
	}

	/** A dashboard name without the owner separator is refused, an unknown dashboard is not found. */
	@Test
	void refusesUnqualifiedAndUnknownNames() throws Exception {
		// D1 without the %2F owner separator is refused with 400 before any lookup happens.
		assertEquals(400, server.get("api/dashboards/D1").statusCode());
		assertEquals(404, server.delete("api/dashboards/admin%2Fmissing").statusCode());
	}

	/** The static findings and specification item badges show the counts given in the query. */
	@Test
	void staticBadgesShowGivenCounts() throws Exception {
		// Each value in the query appears in the badge text in the order added, changed, removed.
		HttpResponse<String> findings = server
				.send(server.request("api/badges/findings/static?added=3&changed=2&removed=1")
						.header("Accept", "image/svg+xml"));
		assertEquals(200, findings.statusCode(), findings.body());
		assertTrue(findings.body().contains("findings: 3 added, 2 in changed code, 1 removed"), findings.body());

		HttpResponse<String> specItems = server
				.send(server.request("api/badges/spec-items/static?affectedItems=4").header("Accept", "image/svg+xml"));
		assertEquals(200, specItems.statusCode(), specItems.body());
		assertTrue(specItems.body().startsWith("<svg") && specItems.body().contains("4"), specItems.body());
	}

	/** A report whose default project does not exist is refused. */
	@Test
	void reportOfUnknownProjectIsRefused() throws Exception {
		// The report points to the project nope, which doesn't exist; the other profile values are
		// only there to complete the body.
		HttpResponse<String> created = server.post("api/quality-reports",
				"{\"metaInfo\":{\"name\":\"R\",\"author\":\"admin\"},\"reportProfile\":{\"defaultProjectSetting\":{\"projectId\":\"nope\","
						+ "\"branch\":null,\"path\":\"\"},\"thresholdProfileName\":\"x\",\"baseline\":{\"type\":\"t\",\"timestamp\":1},"
						+ "\"end\":{\"type\":\"t\",\"timestamp\":2}},\"slides\":[]}");
		assertEquals(400, created.statusCode(), created.body());
	}
}
