/*
 * Checks the server's test mail request step by step, with each step relying on the settings
 * changed before it. Without an administrator address the request fails with 400. Without an SMTP
 * server it fails with 404, and with notifications off it fails with 400 again. A loopback socket
 * then answers one SMTP session on a background thread while the request runs. Its recorded lines
 * must show the administrator as recipient and the test text in the body.
 */
package com.melnevo.service.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.service.TestServer;

/**
 * Tests the test mail of the running server against a small SMTP stand-in on the loopback interface, which the
 * server's mail settings point at.
 */
class MailTestServiceTest {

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
	 * The test mail is refused while the administrator has no address and while notifications are off, and then
	 * reaches the configured SMTP server, addressed to the administrator.
	 */
	@Test
	void testMailReachesConfiguredServer() throws Exception {
		// The administrator has no e-mail address yet.
		assertEquals(400, server.post("api/mail-settings/test", "").statusCode());
		assertEquals(204, server.put("api/users/admin", "{\"username\":\"admin\",\"firstName\":\"Default\","
				+ "\"lastName\":\"Administrator\",\"emailAddress\":\"admin@localhost\",\"aliases\":[],\"groupIds\":[\"Administrators\"]}")
				.statusCode());
		assertEquals(404, server.post("api/mail-settings/test", "").statusCode(), "no mail server configured");

		// Port 0 lets the system pick a free port, bound to loopback only with a backlog of one.
		// The socket closes when the test ends.
		try (ServerSocket smtp = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// Points the mail settings at that port with SSL off and empty credentials.
			assertEquals(204, server.put("api/options/server/email.smtp-server", "{\"host\":\"127.0.0.1\",\"port\":"
					+ smtp.getLocalPort() + ",\"ssl\":false,\"username\":\"\",\"password\":\"\","
					+ "\"sender\":\"melnevo@localhost\"}").statusCode());
			assertEquals(400, server.post("api/mail-settings/test", "").statusCode(), "notifications disabled");
			assertEquals(204,
					server.put("api/options/server/email.notification", "{\"mails-activated\":true}").statusCode());

			// Started before the request so that the connection is answered while the request
			// runs.
			CompletableFuture<List<String>> received = CompletableFuture.supplyAsync(() -> receive(smtp));
			assertEquals(204, server.post("api/mail-settings/test", "").statusCode());
			// Waits at most ten seconds; a timeout fails the test.
			List<String> lines = received.get(10, TimeUnit.SECONDS);
			assertTrue(lines.contains("RCPT TO:<admin@localhost>"), lines.toString());
			assertTrue(lines.stream().anyMatch(line -> line.startsWith("If you received this e-mail")), lines.toString());
		}
	}

	/** Answers one SMTP session and returns the lines received. */
	private static List<String> receive(ServerSocket smtp) {
		List<String> lines = new ArrayList<>();
		// Accepts a single connection, so only one session is recorded.
		try (Socket socket = smtp.accept()) {
			// A client that stops sending ends readLine with a timeout after ten seconds, which is
			// caught below.
			socket.setSoTimeout(10_000);
			BufferedReader in = new BufferedReader(
					new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			OutputStream out = socket.getOutputStream();
			// The client waits for this greeting before its first command.
			reply(out, "220 localhost");
			// True between DATA and the closing "."; body lines are recorded but not answered
			// until that dot.
			boolean data = false;
			String line;
			while ((line = in.readLine()) != null) {
				lines.add(line);
				if (data) {
					if (line.equals(".")) {
						data = false;
						reply(out, "250 queued");
					}
				} else if (line.equals("DATA")) {
					data = true;
					reply(out, "354 go ahead");
				} else if (line.equals("QUIT")) {
					reply(out, "221 bye");
					break;
				} else {
					// Every other command, such as EHLO, MAIL FROM or RCPT TO, is accepted with
					// 250.
					reply(out, "250 ok");
				}
			}
		} catch (Exception e) {
			// Errors are recorded as a line rather than thrown, so the future completes and the
			// failed assertion shows the error.
			lines.add("error: " + e.getMessage());
		}
		return lines;
	}

	private static void reply(OutputStream out, String reply) throws Exception {
		// SMTP replies end in CRLF. The flush sends each reply at once, since the client waits for
		// it.
		out.write((reply + "\r\n").getBytes(StandardCharsets.UTF_8));
		out.flush();
	}
}
