package com.melnevo.service.github;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.service.TestServer;

import com.melnevo.core.authenticate.github.GitHubApplicationDescription;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** Tests the repositories of a GitHub app's installations, read from a GitHub Enterprise server run by the test. */
class GitHubAppInstallationsServiceTest {

	@TempDir
	static File directory;

	private static TestServer server;

	private static HttpServer gitHub;

	@BeforeAll
	static void startServers() throws Exception {
		gitHub = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		gitHub.createContext("/api/v3/app/installations", exchange -> {
			if (exchange.getRequestMethod().equals("POST")) {
				answer(exchange, "{\"token\":\"installation-token\",\"expires_at\":\"2099-01-01T00:00:00Z\"}");
			} else {
				answer(exchange, "[{\"id\":5,\"app_id\":17,\"target_type\":\"Organization\",\"account\":{\"login\":\"acme\"}}]");
			}
		});
		gitHub.createContext("/api/v3/installation/repositories",
				exchange -> answer(exchange, exchange.getRequestHeaders().getFirst("Authorization")
						.equals("token installation-token") ? "{\"repositories\":[{\"name\":\"repo\",\"owner\":{\"login\":\"acme\"}}]}" : "{}"));
		gitHub.start();

		server = TestServer.start(directory);
		GitHubApplicationDescription app = new GitHubApplicationDescription();
		app.appId = "17";
		app.serverUrl = "http://localhost:" + gitHub.getAddress().getPort() + "/";
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		app.privateKey = "-----BEGIN PRIVATE KEY-----\n"
				+ Base64.getMimeEncoder().encodeToString(generator.generateKeyPair().getPrivate().getEncoded())
				+ "\n-----END PRIVATE KEY-----\n";
		server.getServer().getIndexLayer().openGlobalIndex(ServerOptionIndex.class)
				.setOption("server:" + GitHubApplicationDescription.OPTION_ID + ":17", app);
	}

	@AfterAll
	static void stopServers() {
		server.close();
		gitHub.stop(0);
	}

	private static void answer(HttpExchange exchange, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	/** The app's installations are synchronised, and the repositories of each are listed as owner/name. */
	@Test
	void repositoriesOfTheAppsInstallations() throws Exception {
		assertEquals("[\"acme/repo\"]", server.get("api/github/repositories?appId=17").body());
		assertEquals("[\"http://localhost:" + gitHub.getAddress().getPort() + "/\"]",
				server.get("api/github/urls").body());
	}
}
