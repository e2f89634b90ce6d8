package com.melnevo.service.authenticate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevo.core.authenticate.standin.IdentityProviderStandIn;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.PlainJWT;

import java.io.File;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.service.TestServer;

/**
 * Tests the sign-in through OpenID Connect and AppleConnect against the identity provider stand-in, and the checks of
 * the GitHub OAuth sign-in.
 */
class SignInApiTest {

	@TempDir
	static File directory;

	private static TestServer server;

	private static IdentityProviderStandIn identityProvider;

	@BeforeAll
	static void start() throws Exception {
		server = TestServer.start(directory);
		identityProvider = new IdentityProviderStandIn("client", "secret");
		identityProvider.addAccount("olga", "Olga", "Open", "olga@corp.example", "1001");
		assertEquals(204, server.put("api/options/server/auth.openid%2FCorp", "{\"authorizationEndpoint\":\""
				+ identityProvider.url("openid/authorize") + "\",\"tokenEndpoint\":\""
				+ identityProvider.url("openid/token") + "\",\"redirectUri\":\""
				+ server.uri("api/auth/openid/authenticate/Corp") + "\",\"clientId\":\"client\",\"clientSecret\":"
				+ "\"secret\",\"autoCreateUsers\":true}").statusCode());
		assertEquals(204, server.put("api/options/server/auth.apple-connect%2FApple", "{\"validationUrl\":\""
				+ identityProvider.url("apple-connect/validate") + "\",\"cookieName\":\"acinfo\",\"applicationId\":"
				+ "\"app\",\"applicationAdminPassword\":\"pw\"}").statusCode());
	}

	@AfterAll
	static void stop() {
		identityProvider.close();
		server.close();
	}

	private static HttpResponse<String> sendUnauthenticated(HttpRequest.Builder request) throws Exception {
		return server.send(request);
	}

	/**
	 * A user who logged in at the OpenID provider is redirected to the server, created on the first login and gets a
	 * session; the provider's back-channel logout ends that session.
	 */
	@Test
	void openIdLoginCreatesUserAndBackChannelLogoutEndsSession() throws Exception {
		HttpResponse<String> authorized = sendUnauthenticated(HttpRequest.newBuilder(URI.create(identityProvider
				.url("openid/authorize?client_id=client&state=projects.html&login_hint=olga&redirect_uri="
						+ server.uri("api/auth/openid/authenticate/Corp")))));
		assertEquals(302, authorized.statusCode());
		HttpResponse<String> login = sendUnauthenticated(
				HttpRequest.newBuilder(URI.create(authorized.headers().firstValue("Location").orElseThrow())));
		assertEquals(303, login.statusCode(), login.body());
		assertTrue(login.headers().firstValue("Location").orElseThrow().endsWith("/projects.html"));
		String cookie = login.headers().firstValue("Set-Cookie").orElseThrow().split(";")[0];

		HttpResponse<String> own = sendUnauthenticated(
				HttpRequest.newBuilder(server.uri("api/users/olga")).header("Cookie", cookie));
		assertEquals(200, own.statusCode(), own.body());
		assertTrue(own.body().contains("\"lastName\":\"Open\""), own.body());
		HttpResponse<String> authentication = server.get("api/authentication/olga");
		assertEquals(200, authentication.statusCode(), authentication.body());
		assertTrue(authentication.body().contains("\"active\":\"OpenID Connect\""), authentication.body());

		String logoutToken = new PlainJWT(new JWTClaimsSet.Builder().subject("olga").build()).serialize();
		assertEquals(200, sendUnauthenticated(HttpRequest.newBuilder(server.uri("api/auth/openid/logout"))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString("logout_token=" + logoutToken))).statusCode());
		// the session cache learns of the logout through the message broker, which delivers asynchronously
		int status = 200;
		for (int attempt = 0; attempt < 50 && status == 200; attempt++) {
			Thread.sleep(100);
			status = sendUnauthenticated(
					HttpRequest.newBuilder(server.uri("api/users/olga")).header("Cookie", cookie)).statusCode();
		}
		assertEquals(401, status);
	}

	/** A code that the provider did not issue is refused by the provider: the login ends on the error page. */
	@Test
	void openIdLoginWithUnknownCodeFails() throws Exception {
		HttpResponse<String> login = sendUnauthenticated(
				HttpRequest.newBuilder(server.uri("api/auth/openid/authenticate/Corp?code=forged&state=x")));
		assertEquals(302, login.statusCode());
		assertTrue(login.headers().firstValue("Location").orElseThrow().contains("OpenIdServiceCallError"),
				login.headers().toString());
		assertTrue(login.headers().firstValue("Set-Cookie").isEmpty());
	}

	/**
	 * AppleConnect: the cookie must be present and valid at the provider, and its person must be a user here; a
	 * user without that person ID is not found, one imported from a directory line that names it signs in.
	 */
	@Test
	void appleConnectValidatesCookie() throws Exception {
		String path = "api/auth/apple-connect/authenticate?name=Apple";
		assertEquals(400, sendUnauthenticated(HttpRequest.newBuilder(server.uri(path))).statusCode());
		assertEquals(400, sendUnauthenticated(HttpRequest.newBuilder(server.uri(path)).header("Cookie",
				"acinfo=forged")).statusCode());
		String cookie = sendUnauthenticated(
				HttpRequest.newBuilder(URI.create(identityProvider.url("apple-connect/login?account=olga")))).body();
		HttpResponse<String> login = sendUnauthenticated(
				HttpRequest.newBuilder(server.uri(path)).header("Cookie", "acinfo=" + cookie));
		assertEquals(404, login.statusCode(), login.body());
		assertTrue(login.body().contains("person ID 1001"), login.body());

		// a directory import gives the user the person ID of its directory line; the user signs in once an
		// administrator has given it an authenticator other than DenyAll
		identityProvider.addAccount("dora", "Dora", "Dir", "dora@corp.example", "1002");
		assertEquals(204, server.put("api/options/server/crowd.directory%2FCorp",
				"{\"users\":\"dora,Dora,Dir,dora@corp.example,1002\",\"groups\":\"\"}").statusCode());
		assertEquals(200, server.post("api/auth/import/users/dora?server-name=Corp&server-type=crowd", "").statusCode());
		cookie = sendUnauthenticated(
				HttpRequest.newBuilder(URI.create(identityProvider.url("apple-connect/login?account=dora")))).body();
		login = sendUnauthenticated(HttpRequest.newBuilder(server.uri(path)).header("Cookie", "acinfo=" + cookie));
		assertEquals(401, login.statusCode(), login.body());
		assertEquals(204, server.put("api/users/dora", "{\"username\":\"dora\",\"firstName\":\"Dora\",\"lastName\":"
				+ "\"Dir\",\"emailAddress\":\"dora@corp.example\",\"aliases\":[],\"groupIds\":[],\"authenticator\":"
				+ "\"HashedStored\",\"newPassword\":\"pw\"}").statusCode());
		login = sendUnauthenticated(HttpRequest.newBuilder(server.uri(path)).header("Cookie", "acinfo=" + cookie));
		assertEquals(303, login.statusCode(), login.body());
		assertTrue(login.headers().firstValue("Set-Cookie").isPresent(), login.headers().toString());
	}

	/**
	 * GitHub OAuth: a state without the app is sent back to the login page; an app that is not configured for the
	 * server is an error.
	 */
	@Test
	void gitHubLoginNeedsConfiguredApp() throws Exception {
		HttpResponse<String> noApp = sendUnauthenticated(
				HttpRequest.newBuilder(server.uri("api/github/oauth?code=c&state=url_https://gh.example.com/")));
		assertEquals(302, noApp.statusCode());
		assertTrue(noApp.headers().firstValue("Location").orElseThrow().contains("login.html?error=APPID"));
		assertEquals(500, sendUnauthenticated(HttpRequest.newBuilder(
				server.uri("api/github/oauth?code=c&state=appId_7*SEP*url_https://gh.example.com/"))).statusCode());
	}
}
