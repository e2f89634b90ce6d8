package com.melnevo.service.authenticate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.service.TestServer;

/**
 * Tests the authentication servers: the server list, and importing, completing and synchronizing users and groups,
 * which are read from the directory configured for the server.
 */
class AuthenticationServerApiTest {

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

	/** Configures the directory of the Crowd server with the given users and groups (one a line). */
	private static void configureDirectory(String serverName, String users, String groups) throws Exception {
		HttpResponse<String> response = server.put("api/options/server/crowd.directory%2F" + serverName,
				"{\"users\":\"" + users + "\",\"groups\":\"" + groups + "\"}");
		assertEquals(204, response.statusCode(), response.body());
	}

	private static String directoryUser(String name, String lastName) {
		return name + "," + name + "," + lastName + "," + name + "@corp.example\\n";
	}

	private static String query(String path) {
		return path + "?server-name=Corp&server-type=crowd";
	}

	/**
	 * The configured server is listed; a user and a group are completed and imported from it; synchronization takes
	 * later changes of the directory: new names, new and removed members.
	 */
	@Test
	void importAndSynchronizeUsersAndGroups() throws Exception {
		configureDirectory("Corp", directoryUser("ann", "Old") + directoryUser("ben", "B") + directoryUser("cat", "C"),
				"devs: ben\\nops: cat");
		assertTrue(server.get("api/auth/servers").body().contains("\"Corp\""));

		assertEquals("[\"ann\"]", server.get(query("api/auth/import/users/auto-completion-suggestions/an")).body());
		assertEquals("[\"devs\"]", server.get(query("api/auth/import/groups/auto-completion-suggestions/D")).body());

		HttpResponse<String> imported = server.post(query("api/auth/import/users/ann"), "");
		assertEquals(200, imported.statusCode(), imported.body());
		assertTrue(server.get("api/users/ann").body().contains("\"lastName\":\"Old\""));
		assertEquals(200, server.post(query("api/auth/import/groups/devs"), "").statusCode());
		assertTrue(server.get("api/user-groups/devs").body().contains("\"userNames\":[\"ben\"]"));

		configureDirectory("Corp", directoryUser("ann", "New") + directoryUser("ben", "B") + directoryUser("cat", "C"),
				"devs: cat\\nops: cat");
		HttpResponse<String> users = server.post(query("api/auth/synchronization/users"), "");
		assertEquals(200, users.statusCode(), users.body());
		assertTrue(server.get("api/users/ann").body().contains("\"lastName\":\"New\""));
		assertEquals(200, server.post(query("api/auth/synchronization/groups"), "").statusCode());
		String devs = server.get("api/user-groups/devs").body();
		assertTrue(devs.contains("\"userNames\":[\"cat\"]"), devs);
		assertFalse(server.get("api/users/ben").body().contains("devs"));
	}

	/** A user who left the directory is skipped by the synchronization; the others are still synchronized. */
	@Test
	void synchronizationSkipsUserWhoLeftTheDirectory() throws Exception {
		configureDirectory("Leavers", directoryUser("eve", "E") + directoryUser("fay", "Old"), "");
		String leavers = "?server-name=Leavers&server-type=crowd";
		assertEquals(200, server.post("api/auth/import/users/eve" + leavers, "").statusCode());
		assertEquals(200, server.post("api/auth/import/users/fay" + leavers, "").statusCode());

		configureDirectory("Leavers", directoryUser("fay", "New"), "");
		HttpResponse<String> users = server.post("api/auth/synchronization/users" + leavers, "");
		assertEquals(200, users.statusCode(), users.body());
		assertEquals("[\"fay\"]", users.body());
		assertTrue(server.get("api/users/fay").body().contains("\"lastName\":\"New\""));
	}

	/** Importing from an unknown server or an unknown user or group is answered with 404, an existing user with 500. */
	@Test
	void unknownServerUserOrGroupIsNotFound() throws Exception {
		configureDirectory("Small", directoryUser("dan", "D"), "");
		String small = "?server-name=Small&server-type=crowd";
		assertEquals(404, server.post("api/auth/import/users/dan?server-name=Other&server-type=crowd", "")
				.statusCode());
		assertEquals(404, server.post("api/auth/import/users/nobody" + small, "").statusCode());
		assertEquals(404, server.post("api/auth/import/groups/nogroup" + small, "").statusCode());
		assertEquals(200, server.post("api/auth/import/users/dan" + small, "").statusCode());
		assertEquals(500, server.post("api/auth/import/users/dan" + small, "").statusCode());
	}
}
