package com.melnevo.service.accounts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.service.TestServer;

/** Tests creating and updating the accounts of external tools through the running server. */
class LegacyExternalCredentialsServiceTest {

	@TempDir
	static File directory;

	private static TestServer server;

	@BeforeAll
	static void startServer() throws Exception {
		server = TestServer.start(directory);
		assertEquals(204, server.put("api/users/eve", "{\"username\":\"eve\",\"firstName\":\"Eve\",\"lastName\":"
				+ "\"Test\",\"emailAddress\":\"\",\"aliases\":[],\"groupIds\":[],\"authenticator\":\"HashedStored\","
				+ "\"newPassword\":\"pw-eve\"}").statusCode());
	}

	@AfterAll
	static void stopServer() {
		server.close();
	}

	private static ExternalCredentials stored(String name) throws Exception {
		return server.getServer().getIndexLayer().openGlobalStorageSystem()
				.openGlobalIndex(ExternalCredentialsIndex.class).getExternalCredentials(name);
	}

	/** Returns the JSON of the account of the name, on https://host.example, with the password "typed". */
	private static String account(String name, String host) {
		return "{\"credentialsName\":\"" + name + "\",\"uri\":\"https://" + host + ".example\",\"username\":\"u\","
				+ "\"password\":\"typed\",\"connectorTypeInfo\":\"Git\"}";
	}

	/** Puts the account as the user eve (basic authentication with her access key). */
	private static int putAsEve(String name) throws Exception {
		String key = server.send(server.request("api/auth/login/access-key").header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString("{\"username\":\"eve\",\"password\":\"pw-eve\"}")))
				.body().replace("\"", "");
		String basic = Base64.getEncoder().encodeToString(("eve:" + key).getBytes(StandardCharsets.UTF_8));
		return server.send(server.request("external-credentials/" + name).setHeader("Authorization", "Basic " + basic)
				.header("Content-Type", "application/json").PUT(HttpRequest.BodyPublishers.ofString(account(name, "eve"))))
				.statusCode();
	}

	/** An update with the masked password keeps the stored password; a typed one replaces it. */
	@Test
	void maskedPasswordKeepsStoredOne() throws Exception {
		assertEquals(200, server.addAccount("git", "https://old.example", "old", "secret").statusCode());
		assertEquals(200, server.addAccount("git", "https://new.example", "new", "_#_mskd_#_").statusCode());
		ExternalCredentials account = stored("git");
		assertEquals("https://new.example", account.uri);
		assertEquals("new", account.username);
		assertEquals("secret", account.password);

		assertEquals(200, server.addAccount("git", "https://new.example", "new", "typed").statusCode());
		assertEquals("typed", stored("git").password);
	}

	/**
	 * Creating an account needs Create External Accounts, which makes the creator its owner; updating another's
	 * account needs the edit permission on it. A name in the body other than the path's is refused.
	 */
	@Test
	void permissionsAndNames() throws Exception {
		assertEquals(200, server.addAccount("jira", "https://jira.example", "j", "secret").statusCode());
		assertEquals(403, putAsEve("eve-account"));
		assertNull(stored("eve-account"));
		assertEquals(403, putAsEve("jira"));
		assertEquals("secret", stored("jira").password);

		assertEquals(204, server.post("api/roles/global-roles", "{\"readableName\":\"Accounts\",\"description\":\"d\","
				+ "\"isMutable\":true,\"permissions\":[\"CREATE_EXTERNAL_TOOL_ACCOUNTS\"]}").statusCode());
		assertEquals(204, server.post("api/roles/global-role-assignments", "{\"addedRoleAssignments\":[{\"subjectId\":"
				+ "\"eve\",\"subjectType\":\"USER\",\"roleName\":\"Accounts\"}],\"removedRoleAssignments\":[]}")
				.statusCode());
		assertEquals(200, putAsEve("eve-account"));
		assertEquals(200, putAsEve("eve-account"));
		assertEquals(403, putAsEve("jira"));

		assertEquals(400, server.put("external-credentials/other", account("jira", "other")).statusCode());
	}
}
