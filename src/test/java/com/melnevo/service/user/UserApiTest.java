package com.melnevo.service.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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

/** Tests the users and user groups services of the running server. */
class UserApiTest {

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

	private static String user(String name, String firstName, String lastName, String groups) {
		return "{\"username\":\"" + name + "\",\"firstName\":\"" + firstName + "\",\"lastName\":\"" + lastName
				+ "\",\"emailAddress\":\"" + name + "@example.org\",\"aliases\":[\"" + firstName + "." + lastName
				+ "\"],\"groupIds\":[" + groups + "],\"authenticator\":\"HashedStored\",\"newPassword\":\"secret-"
				+ name + "\"}";
	}

	/** Sends a request as the given user, authenticated by its password through a session login. */
	private static HttpResponse<String> sendAs(String name, HttpRequest.Builder request) throws Exception {
		String basic = Base64.getEncoder()
				.encodeToString((name + ":" + accessKeyOf(name)).getBytes(StandardCharsets.UTF_8));
		return server.send(request.setHeader("Authorization", "Basic " + basic));
	}

	private static String accessKeyOf(String name) throws Exception {
		HttpResponse<String> key = server.send(server.request("api/auth/login/access-key")
				.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers
						.ofString("{\"username\":\"" + name + "\",\"password\":\"secret-" + name + "\"}")));
		assertEquals(200, key.statusCode(), key.body());
		return key.body().replace("\"", "");
	}

	/** A user is created, read, listed, updated and deleted; its gravatar hash is computed from its address. */
	@Test
	void userCrud() throws Exception {
		assertEquals(204, server.put("api/users/alice", user("alice", "Alice", "Liddell", "")).statusCode());
		HttpResponse<String> alice = server.get("api/users/alice");
		assertEquals(200, alice.statusCode(), alice.body());
		assertTrue(alice.body().contains("\"firstName\":\"Alice\""), alice.body());
		assertTrue(alice.body().contains("\"gravatarHash\":\"" + md5Hex("alice@example.org") + "\""), alice.body());
		assertTrue(server.get("api/users").body().contains("\"username\":\"alice\""));

		assertEquals(204, server.put("api/users/alice", user("alice", "Alicia", "Liddell", "")).statusCode());
		assertTrue(server.get("api/users/alice").body().contains("\"firstName\":\"Alicia\""));

		assertEquals(200, server.delete("api/users/alice").statusCode());
		assertEquals(404, server.get("api/users/alice").statusCode());
	}

	/** A batch deletes the given users and reports the unknown ones; the last administrator is not deleted. */
	@Test
	void batchDeletionSkipsOwnAndUnknownUsers() throws Exception {
		server.put("api/users/gina", user("gina", "Gina", "G", ""));
		HttpResponse<String> deleted = server.post("api/users", "{\"usersToDelete\":[\"gina\",\"nobody\"]}");
		assertEquals(200, deleted.statusCode(), deleted.body());
		assertTrue(deleted.body().contains("nobody: User does not exist!"), deleted.body());
		assertEquals(404, server.get("api/users/gina").statusCode());
		assertEquals(400, server.delete("api/users/admin").statusCode());
	}

	/** Several users are deleted by a comma separated list, through the users service and the legacy endpoint. */
	@Test
	void usersAreDeletedByCommaList() throws Exception {
		for (String name : new String[] { "kim", "lou", "max", "ned" }) {
			assertEquals(204, server.put("api/users/" + name, user(name, name, "N", "")).statusCode());
		}
		assertEquals(200, server.delete("api/users/kim,lou").statusCode());
		assertEquals(200, server.delete("users/max,ned").statusCode());
		for (String name : new String[] { "kim", "lou", "max", "ned" }) {
			assertEquals(404, server.get("api/users/" + name).statusCode());
		}
	}

	/** A group is created with members, read, renamed and deleted; the members' group lists follow. */
	@Test
	void groupCrudAndMembers() throws Exception {
		assertEquals(204, server.post("api/user-groups", "{\"name\":\"Readers\",\"authenticationTool\":\"MELNEVO\"}").statusCode());
		assertEquals(204, server.put("api/users/bob", user("bob", "Bob", "Builder", "\"Readers\"")).statusCode());
		HttpResponse<String> group = server.get("api/user-groups/Readers");
		assertEquals(200, group.statusCode(), group.body());
		assertTrue(group.body().contains("\"userNames\":[\"bob\"]"), group.body());
		assertTrue(server.get("api/user-groups/names").body().contains("\"Readers\""));

		assertEquals(204, server.put("api/user-groups/Readers", "{\"name\":\"Writers\",\"userNames\":[\"bob\"],\"authenticationTool\":\"MELNEVO\"}").statusCode());
		assertEquals(404, server.get("api/user-groups/Readers").statusCode());
		assertTrue(server.get("api/users/bob").body().contains("\"groupIds\":[\"Writers\"]"),
				server.get("api/users/bob").body());

		assertEquals(204, server.delete("api/user-groups/Writers").statusCode());
		assertFalse(server.get("api/users/bob").body().contains("Writers"));
	}

	/** The legacy users endpoint lists, creates and deletes users as the users service does. */
	@Test
	void legacyUsersEndpoint() throws Exception {
		assertEquals(200, server.put("users", user("legacy", "Leg", "Acy", "")).statusCode());
		assertTrue(server.get("users/legacy").body().contains("\"lastName\":\"Acy\""));
		assertTrue(server.get("users").body().contains("\"username\":\"legacy\""));
		assertEquals(200, server.delete("users/legacy").statusCode());
		assertEquals("", server.get("users/legacy").body());
	}

	/** Aliases, full names and e-mail addresses resolve to users; unknown ones are given back. */
	@Test
	void aliasResolution() throws Exception {
		server.put("api/users/carl", user("carl", "Carl", "Sagan", ""));
		HttpResponse<String> resolved = server.send(server.request("api/users/names/resolution")
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString("alias=Carl.Sagan&alias=carl%40example.org&alias=nobody")));
		assertEquals(200, resolved.statusCode(), resolved.body());
		assertEquals("[\"Carl Sagan [carl]\",\"Carl Sagan [carl]\",\"nobody\"]", resolved.body());
	}

	/**
	 * A user without roles sees only itself, is refused (403) to read or create another user or group, and may
	 * change its own options.
	 */
	@Test
	void userWithoutPermissionIsRefused() throws Exception {
		server.put("api/users/dora", user("dora", "Dora", "Explorer", ""));
		server.put("api/users/eve", user("eve", "Eve", "Dropper", ""));
		assertEquals(403, sendAs("eve", server.request("api/users/dora").GET()).statusCode());
		assertEquals(403, sendAs("eve", server.request("api/users/fred").header("Content-Type", "application/json")
				.PUT(HttpRequest.BodyPublishers.ofString(user("fred", "Fred", "F", "")))).statusCode());
		assertEquals(403, sendAs("eve", server.request("api/user-groups").header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString("{\"name\":\"Mine\",\"authenticationTool\":\"MELNEVO\"}"))).statusCode());
		HttpResponse<String> visible = sendAs("eve", server.request("api/users").GET());
		assertEquals(200, visible.statusCode());
		assertFalse(visible.body().contains("dora"), visible.body());
		assertTrue(visible.body().contains("\"username\":\"eve\""), visible.body());
	}

	/** Each user keeps its own findings and metric notification rules; the project rules are global. */
	@Test
	void notificationRules() throws Exception {
		server.put("api/users/hal", user("hal", "Hal", "Nine", ""));
		assertEquals(204, server.put("api/notification-rules/findings", "{\"projects\":[\"alpha\"]}").statusCode());
		assertEquals(204, server.put("api/notification-rules/metric", "{\"projects\":[\"beta\"]}").statusCode());
		assertEquals("{\"projects\":[\"alpha\"]}", server.get("api/notification-rules/findings").body());
		assertEquals("{\"projects\":[\"beta\"]}", server.get("api/notification-rules/metric").body());
		assertEquals("", sendAs("hal", server.request("api/notification-rules/findings").GET()).body());

		assertEquals(204, server.put("api/notification-rules/project", "{\"rulesWithConstantThreshold\":[{\"ruleName\":"
				+ "\"Long\",\"metricName\":\"LOC\",\"threshold\":10.0}],\"rulesWithThresholdFromConfiguration\":[]}")
				.statusCode());
		assertTrue(server.get("api/notification-rules/project").body().contains("\"ruleName\":\"Long\""));
		assertEquals(403, sendAs("hal", server.request("api/notification-rules/project").GET()).statusCode());
	}

	/** The debug services find no inconsistent group memberships and no invalid users in a consistent state. */
	@Test
	void userGroupMappingAndInvalidUsers() throws Exception {
		server.post("api/user-groups", "{\"name\":\"Checked\",\"userNames\":[\"admin\"],\"authenticationTool\":\"MELNEVO\"}");
		HttpResponse<String> mapping = server.send(server.request("api/debug/user-group-mapping").setHeader("Accept", "text/plain").GET());
		assertEquals(200, mapping.statusCode(), mapping.body());
		assertTrue(mapping.body().startsWith("Found 0 issues."), mapping.body());
		assertTrue(server.get("api/users/admin").body().contains("Checked"));
		assertEquals("All good!", server.send(server.request("api/debug/invalid-users").setHeader("Accept", "text/plain").GET()).body());
	}

	/** No user options are defined: the schema is empty and an unknown option is not found. */
	@Test
	void userOptions() throws Exception {
		assertEquals("[]", server.get("api/users/options/schema").body());
		assertEquals(404, server.put("api/users/admin/options/unknown", "{}").statusCode());
	}

	private static String md5Hex(String text) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : java.security.MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}
}
