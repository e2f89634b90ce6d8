package org.solmerio.engine.service.permissions;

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

/** Tests roles, role assignments and permissions through the running server. */
class RoleApiTest {

	@TempDir
	static File directory;

	private static TestServer server;

	@BeforeAll
	static void startServer() throws Exception {
		server = TestServer.start(directory);
		for (String name : new String[] { "una", "vic", "wes" }) {
			assertEquals(204, server.put("api/users/" + name, "{\"username\":\"" + name + "\",\"firstName\":\"" + name
					+ "\",\"lastName\":\"Test\",\"emailAddress\":\"\",\"aliases\":[],\"groupIds\":[],"
					+ "\"authenticator\":\"HashedStored\",\"newPassword\":\"pw-" + name + "\"}").statusCode());
		}
	}

	@AfterAll
	static void stopServer() {
		server.close();
	}

	/** Sends the request as the given user (basic authentication with its access key). */
	private static HttpResponse<String> sendAs(String name, HttpRequest.Builder request) throws Exception {
		String key = server.send(server.request("api/auth/login/access-key").header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString("{\"username\":\"" + name + "\",\"password\":\"pw-" + name
						+ "\"}")))
				.body().replace("\"", "");
		String basic = Base64.getEncoder().encodeToString((name + ":" + key).getBytes(StandardCharsets.UTF_8));
		return server.send(request.setHeader("Authorization", "Basic " + basic));
	}

	private static String change(String list, String subject, String subjectType, String role) {
		String assignment = "[{\"subjectId\":\"" + subject + "\",\"subjectType\":\"" + subjectType
				+ "\",\"roleName\":\"" + role + "\"}]";
		return "{\"addedRoleAssignments\":" + (list.equals("add") ? assignment : "[]") + ",\"removedRoleAssignments\":"
				+ (list.equals("add") ? "[]" : assignment) + "}";
	}

	private static int createUserAs(String name, String newUser) throws Exception {
		return sendAs(name, server.request("api/users/" + newUser).header("Content-Type", "application/json")
				.PUT(HttpRequest.BodyPublishers.ofString("{\"username\":\"" + newUser + "\",\"firstName\":\"N\","
						+ "\"lastName\":\"N\",\"emailAddress\":\"\",\"aliases\":[],\"groupIds\":[],"
						+ "\"authenticator\":\"HashedStored\",\"newPassword\":\"pw\"}")))
				.statusCode();
	}

	/**
	 * A global role is created, assigned to a user, whose global permission then follows it, renamed and deleted;
	 * the role schema and the subject's role assignments show it.
	 */
	@Test
	void globalRoleAndAssignment() throws Exception {
		assertEquals(204, server.post("api/roles/global-roles", "{\"readableName\":\"Creator\",\"description\":\"d\","
				+ "\"isMutable\":true,\"permissions\":[\"CREATE_USERS\"]}").statusCode());
		assertTrue(server.get("api/roles").body().contains("\"readableName\":\"Creator\""));
		assertEquals(403, createUserAs("una", "una1"));

		assertEquals(204, server.post("api/roles/global-role-assignments", change("add", "una", "USER", "Creator"))
				.statusCode());
		assertTrue(server.get("api/roles/global-role-assignments/una?subject-type=USER").body().contains("Creator"));
		assertTrue(server.get("api/subject-role-assignments/User/una").body().contains("Creator"));
		assertEquals(204, createUserAs("una", "una1"));

		assertEquals(204, server.put("api/roles/global-roles/Creator", "{\"readableName\":\"Maker\",\"description\":"
				+ "\"d\",\"isMutable\":true,\"permissions\":[\"CREATE_USERS\"]}").statusCode());
		assertTrue(server.get("api/roles/global-role-assignments/una?subject-type=USER").body().contains("Maker"));
		assertEquals(204, server.delete("api/roles/global-roles/Maker").statusCode());
		assertFalse(server.get("api/roles").body().contains("\"readableName\":\"Maker\""));
		assertEquals(403, createUserAs("una", "una2"));
	}

	/** An unknown subject type of a global role assignment query is refused. */
	@Test
	void globalRoleAssignmentsOfUnknownSubjectType() throws Exception {
		assertEquals(400, server.get("api/roles/global-role-assignments/una?subject-type=ROBOT").statusCode());
	}

	/** A project role is created, renamed and deleted; the role schema follows. */
	@Test
	void projectRoleCrud() throws Exception {
		assertEquals(204, server.post("api/roles/project-roles", "{\"readableName\":\"Reviewer\",\"description\":"
				+ "\"d\",\"isMutable\":true,\"permissions\":[\"VIEW\",\"EDIT_TASKS\"]}").statusCode());
		assertTrue(server.get("api/roles").body().contains("\"readableName\":\"Reviewer\""));
		assertEquals(204, server.put("api/roles/project-roles/Reviewer", "{\"readableName\":\"Checker\","
				+ "\"description\":\"d\",\"isMutable\":true,\"permissions\":[\"VIEW\"]}").statusCode());
		String schema = server.get("api/roles").body();
		assertTrue(schema.contains("\"readableName\":\"Checker\""), schema);
		assertFalse(schema.contains("\"readableName\":\"Reviewer\""), schema);
		assertEquals(204, server.delete("api/roles/project-roles/Checker").statusCode());
		assertFalse(server.get("api/roles").body().contains("\"readableName\":\"Checker\""));
	}

	/**
	 * A basic role on a user lets another user see it; the basic permissions of the caller and the role assignments
	 * of the instance show it, and removing the role takes the permission back. A name of no basic role is refused.
	 */
	@Test
	void basicRoleAssignment() throws Exception {
		assertEquals(403, sendAs("vic", server.request("api/users/wes").GET()).statusCode());
		assertEquals(400, server.post("api/roles/basic-role-assignments/wes?permission-scope=USERS",
				change("add", "vic", "USER", "VIEWER")).statusCode());
		assertEquals(204, server.post("api/roles/basic-role-assignments/wes?permission-scope=USERS",
				change("add", "vic", "USER", "Viewer")).statusCode());
		assertEquals(200, sendAs("vic", server.request("api/users/wes").GET()).statusCode());
		assertEquals("[\"VIEW\"]", sendAs("vic",
				server.request("api/basic-permissions/wes?permission-scope=USERS").GET()).body());
		assertTrue(server.get("api/roles/basic-role-assignments/wes?permission-scope=USERS").body()
				.contains("\"subjectId\":\"vic\""));

		assertEquals(204, server.post("api/roles/basic-role-assignments/wes?permission-scope=USERS",
				change("remove", "vic", "USER", "Viewer")).statusCode());
		assertEquals(403, sendAs("vic", server.request("api/users/wes").GET()).statusCode());
	}

	/**
	 * A project role assigned globally to a group shows among the subject role assignments of its members, and a user
	 * may read its own assignments but not those of another user. A user who may assign global roles may assign
	 * project roles globally too.
	 */
	@Test
	void globalProjectRoleAssignmentThroughGroup() throws Exception {
		assertEquals(204, server.post("api/user-groups", "{\"name\":\"Leads\",\"userNames\":[\"una\"],"
				+ "\"authenticationTool\":\"MELNEVO\"}").statusCode());
		assertEquals(204, server.post("api/roles/project-role-assignments", change("add", "Leads", "GROUP",
				"Project Lead")).statusCode());
		HttpResponse<String> own = sendAs("una", server.request("api/subject-role-assignments/User/una").GET());
		assertEquals(200, own.statusCode(), own.body());
		assertTrue(own.body().contains("Project Lead"), own.body());
		assertEquals(403, sendAs("una", server.request("api/subject-role-assignments/User/vic").GET()).statusCode());

		assertEquals(204, server.post("api/roles/global-roles", "{\"readableName\":\"Assigner\",\"description\":"
				+ "\"d\",\"isMutable\":true,\"permissions\":[\"EDIT_GLOBAL_ROLES\"]}").statusCode());
		assertEquals(204, server.post("api/roles/global-role-assignments", change("add", "wes", "USER", "Assigner"))
				.statusCode());
		assertEquals(204, sendAs("wes", server.request("api/roles/project-role-assignments").header("Content-Type",
				"application/json").POST(HttpRequest.BodyPublishers.ofString(change("add", "wes", "USER",
						"Developer")))).statusCode());
	}
}
