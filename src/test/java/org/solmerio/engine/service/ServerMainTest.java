package org.solmerio.engine.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.index.run.ProcessIdManager;

/** Tests the start of the server on a data folder, the login of the initial administrator and a restart. */
class ServerMainTest {

	/** The credentials of the administrator created on the first start. */
	private static final String ADMIN_CREDENTIALS = "{\"username\":\"admin\",\"password\":\"admin\"}";

	private final HttpClient client = HttpClient.newHttpClient();

	private int port;

	/**
	 * The server logs in the initial administrator, refuses a wrong password (400, as the login service answers) and
	 * requests without credentials (401), and answers with JSON to basic authentication with the administrator's
	 * access key, also after a restart on the same data folder.
	 */
	@Test
	void serverLogsInAdministratorAndKeepsAccessKeyOverRestart(@TempDir File directory) throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		File settings = writeSettings(directory);

		ServerMain server = ServerMain.start(settings);
		String accessKey;
		try {
			assertEquals(401, send(get("api/roles")).statusCode());
			assertEquals(400, send(post("api/auth/login", "{\"username\":\"admin\",\"password\":\"wrong\"}")).statusCode());
			HttpResponse<String> login = send(post("api/auth/login", ADMIN_CREDENTIALS));
			assertEquals(204, login.statusCode());
			assertTrue(login.headers().firstValue("Set-Cookie").isPresent());

			HttpResponse<String> key = send(post("api/auth/login/access-key", ADMIN_CREDENTIALS));
			assertEquals(200, key.statusCode());
			accessKey = key.body().replace("\"", "");
			assertAnswersJsonWithAccessKey(accessKey);
		} finally {
			server.stop();
		}

		server = ServerMain.start(settings);
		try {
			assertAnswersJsonWithAccessKey(accessKey);
		} finally {
			server.stop();
		}
	}

	/** The system property com.melnevo.default-admin-password sets the initial administrator's password. */
	@Test
	void initialAdministratorPasswordIsSetting(@TempDir File directory) throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		File settings = writeSettings(directory);
		System.setProperty("com.melnevo.default-admin-password", "s3cret");
		ServerMain server = ServerMain.start(settings);
		try {
			assertEquals(400, send(post("api/auth/login", ADMIN_CREDENTIALS)).statusCode());
			assertEquals(204, send(post("api/auth/login", "{\"username\":\"admin\",\"password\":\"s3cret\"}"))
					.statusCode());
		} finally {
			System.clearProperty("com.melnevo.default-admin-password");
			server.stop();
		}
	}

	/** The setting engine.workers of the settings file sets the number of analysis worker threads. */
	@Test
	void settingsFileSetsWorkerCount(@TempDir File directory) throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		File settings = writeSettings(directory);
		Files.writeString(settings.toPath(), "engine.workers=3\n", StandardOpenOption.APPEND);
		ServerMain server = ServerMain.start(settings);
		try {
			String prefix = "Melnevo Worker " + ProcessIdManager.getProcessId() + "-";
			assertEquals(3, Thread.getAllStackTraces().keySet().stream().map(Thread::getName)
					.filter(name -> name.startsWith(prefix)).distinct().count());
		} finally {
			server.stop();
		}
	}

	/** A start that fails because its port is taken releases the data folder: a start on the freed port works. */
	@Test
	void failedStartReleasesDataFolder(@TempDir File directory) throws Exception {
		File settings;
		try (ServerSocket taken = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = taken.getLocalPort();
			settings = writeSettings(directory);
			assertThrows(ServerStartFailedException.class, () -> ServerMain.start(settings));
		}

		ServerMain server = ServerMain.start(settings);
		try {
			assertEquals(401, send(get("api/roles")).statusCode());
		} finally {
			server.stop();
		}
	}

	/**
	 * The hourly maintenance triggers that the bundles register are scheduled at a full hour for the maintenance
	 * pseudo-project, run (behind the licence check) and are listed in the worker log.
	 */
	@Test
	void maintenanceTriggersRunAtTheirScheduleAndLogTheirRuns(@TempDir File directory) throws Exception {
		try (TestServer server = TestServer.start(directory)) {
			long nextFullHour = (System.currentTimeMillis() / 1000 / 3600 + 1) * 3600;
			server.runWorkerJobs(6, () -> nextFullHour);
			String log = server.get("api/logs/worker?project=Maintenance%20Jobs").body();
			assertTrue(log.contains("OutdatedSessionCleanupTrigger"), log);
			assertTrue(log.contains("OldLogsCleanupTrigger"), log);
			assertTrue(log.contains("\"hasFailed\":false"), log);
			assertFalse(log.contains("\"hasFailed\":true"), log);
		}
	}

	/** Writes a settings file for a server on {@link #port} with its data in the given folder. */
	private File writeSettings(File directory) throws Exception {
		File settings = new File(directory, "server.properties");
		Files.writeString(settings.toPath(), "server.port=" + port + "\ndatabase.type=TSDB\ndatabase.directory="
				+ new File(directory, "storage").getAbsolutePath().replace('\\', '/') + "\n");
		return settings;
	}

	/**
	 * Asserts that a request with basic authentication by the given access key of the admin gets JSON from a service
	 * that needs a global permission, which the admin has through the Administrators group.
	 */
	private void assertAnswersJsonWithAccessKey(String accessKey) throws Exception {
		String basic = Base64.getEncoder().encodeToString(("admin:" + accessKey).getBytes(StandardCharsets.UTF_8));
		HttpResponse<String> response = send(get("api/authentication").header("Authorization", "Basic " + basic));
		assertEquals(200, response.statusCode(), response.body());
		assertTrue(response.headers().firstValue("Content-Type").orElse("").contains("json"));
	}

	private HttpRequest.Builder get(String path) {
		return HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/" + path)).GET();
	}

	private HttpRequest.Builder post(String path, String json) {
		return HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/" + path))
				.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json));
	}

	private HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
		return client.send(request.header("Accept", "application/json").build(), HttpResponse.BodyHandlers.ofString());
	}
}
