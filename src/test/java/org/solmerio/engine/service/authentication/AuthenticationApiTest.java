package org.solmerio.engine.service.authentication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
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

/** Tests login, logout, access keys and passwords through the running server. */
class AuthenticationApiTest {

	@TempDir
	static File directory;

	private static TestServer server;

	@BeforeAll
	static void startServer() throws Exception {
		server = TestServer.start(directory);
		for (String name : new String[] { "kim", "lou", "max", "ned" }) {
			assertEquals(204, server.put("api/users/" + name, "{\"username\":\"" + name + "\",\"firstName\":\"" + name
					+ "\",\"lastName\":\"Test\",\"emailAddress\":\"\",\"aliases\":[],\"groupIds\":[],"
					+ "\"authenticator\":\"HashedStored\",\"newPassword\":\"pw-" + name + "\"}").statusCode());
		}
	}

	@AfterAll
	static void stopServer() {
		server.close();
	}

	private static HttpResponse<String> login(String name, String password) throws Exception {
		return server.send(server.request("api/auth/login").header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers
						.ofString("{\"username\":\"" + name + "\",\"password\":\"" + password + "\"}")));
	}

	/** Returns the status of reading the own user with basic authentication by the given key. */
	private static int statusWithKey(String name, String key) throws Exception {
		String basic = Base64.getEncoder().encodeToString((name + ":" + key).getBytes(StandardCharsets.UTF_8));
		return server.send(server.request("api/users/" + name).setHeader("Authorization", "Basic " + basic).GET())
				.statusCode();
	}

	/**
	 * A login sets a session cookie that authenticates later requests; a POST with it needs the CSRF header, and the
	 * logout ends the session.
	 */
	@Test
	void loginSessionCookieAndLogout() throws Exception {
		HttpResponse<String> login = login("ned", "pw-ned");
		assertEquals(204, login.statusCode(), login.body());
		String cookie = login.headers().firstValue("Set-Cookie").orElseThrow().split(";")[0];

		HttpRequest.Builder own = HttpRequest.newBuilder(server.uri("api/users/ned")).header("Cookie", cookie);
		assertEquals(200, server.send(own).statusCode());
		HttpRequest.Builder logout = HttpRequest.newBuilder(server.uri("api/auth/logout")).header("Cookie", cookie)
				.POST(HttpRequest.BodyPublishers.noBody());
		assertEquals(403, server.send(logout).statusCode());
		HttpResponse<String> loggedOut = server.send(logout.header("X-Requested-By", cookie));
		assertEquals(204, loggedOut.statusCode(), loggedOut.body());
		assertTrue(loggedOut.headers().firstValue("Set-Cookie").orElseThrow().contains("Max-Age=0"),
				loggedOut.headers().toString());
		assertEquals(401, server.send(HttpRequest.newBuilder(server.uri("api/users/ned")).header("Cookie", cookie))
				.statusCode());
	}

	/**
	 * An access key is created, read, used for basic authentication and revoked; a new key replaces the old. A basic
	 * header without the separator is refused like a wrong key.
	 */
	@Test
	void accessKeyCreateReadRevoke() throws Exception {
		assertEquals("", server.get("api/users/lou/access-key").body().replace("\"", ""));
		String key = server.post("api/users/lou/access-key", "").body().replace("\"", "");
		assertEquals(key, server.get("api/users/lou/access-key").body().replace("\"", ""));
		assertEquals(200, statusWithKey("lou", key));
		String noSeparator = Base64.getEncoder().encodeToString(key.getBytes(StandardCharsets.UTF_8));
		assertEquals(401, server.send(server.request("api/users/lou").setHeader("Authorization", "Basic " + noSeparator)
				.GET()).statusCode());

		String newKey = server.post("api/users/lou/access-key", "").body().replace("\"", "");
		assertNotEquals(key, newKey);
		assertEquals(401, statusWithKey("lou", key));
		assertEquals(204, server.delete("api/users/lou/access-key").statusCode());
		assertEquals(401, statusWithKey("lou", newKey));
	}

	/**
	 * The access key (public since 6.5) is served at the versioned URI of a later version, as JSON to a request that
	 * prefers JSON (given with no quality value) to plain text.
	 */
	@Test
	void accessKeyAtVersionedUri() throws Exception {
		String credentials = "{\"username\":\"admin\",\"password\":\"admin\"}";
		HttpResponse<String> key = server.send(server.request("api/v7.0/auth/login/access-key")
				.setHeader("Accept", "application/json, text/plain;q=0.5").header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(credentials)));
		assertEquals(200, key.statusCode(), key.body());
		assertEquals("application/json", key.headers().firstValue("Content-Type").orElse(""));
		assertEquals(server.post("api/auth/login/access-key", credentials).body(), key.body());
	}

	/** The legacy access key service creates, reads and revokes keys and refuses unknown users. */
	@Test
	void legacyAccessKeys() throws Exception {
		String key = server.put("access-keys/max", "").body().replace("\"", "");
		assertEquals(key, server.get("access-keys/max").body().replace("\"", ""));
		assertEquals(200, statusWithKey("max", key));
		assertEquals(200, server.delete("access-keys/max").statusCode());
		assertEquals(401, statusWithKey("max", key));
		assertEquals(400, server.get("access-keys/nobody").statusCode());
	}

	/** The password is changed with the old one; the wrong old password or an empty new one is refused. */
	@Test
	void passwordChange() throws Exception {
		String path = "api/authentication/kim";
		assertEquals(404, server.put(path, "{\"username\":\"kim\",\"oldPassword\":\"wrong\",\"newPassword\":\"x\"}")
				.statusCode());
		assertEquals(400, server.put(path, "{\"username\":\"kim\",\"oldPassword\":\"pw-kim\",\"newPassword\":\" \"}")
				.statusCode());
		assertEquals(204, server.put(path,
				"{\"username\":\"kim\",\"oldPassword\":\"pw-kim\",\"newPassword\":\"changed\"}").statusCode());
		assertEquals(400, login("kim", "pw-kim").statusCode());
		assertEquals(204, login("kim", "changed").statusCode());
	}

	/** The authentication settings name the active authenticator of a user and what each authenticator allows. */
	@Test
	void authenticationSettings() throws Exception {
		HttpResponse<String> settings = server.get("api/authentication/lou");
		assertEquals(200, settings.statusCode(), settings.body());
		assertTrue(settings.body().contains("\"canChangePassword\":{"), settings.body());
		assertTrue(settings.body().contains("\"HashedStored\":true"), settings.body());
	}
}
