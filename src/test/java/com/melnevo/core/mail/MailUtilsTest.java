/*
 * Tests MailUtils.sendHtmlMail against a small SMTP server that the test itself runs on a loopback
 * socket. setUp resets the server option registry, registers the shadow mode option and builds an
 * in-memory global storage system holding the server option index, which sendHtmlMail receives.
 * tearDown resets the registry again, so option state does not carry over into other tests. The
 * SMTP tests open a socket on a free port, let receive answer one session on a background thread
 * and record every line, and point SmtpServerOptions at that port.
 */
package com.melnevo.core.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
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

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.option.ShadowModeOption;
import org.solmerio.engine.persistence.cache.StorageCacheRegistry;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystemProvider;
import org.solmerio.engine.index.IndexLayer;

/** Tests sending mails to an SMTP server on the loopback interface. */
class MailUtilsTest {

	/**
	 * Created anew for each test, so shadow mode stored by one test is not seen by another.
	 */
	private GlobalStorageSystem globalStorageSystem;

	@BeforeEach
	void setUp() throws Exception {
		// Resetting before registering gives each test a registry holding only the shadow mode
		// descriptor.
		ServerOptionRegistry.resetSingletonInstanceForTesting();
		ServerOptionRegistry.getInstance().registerOptionDescriptor(ShadowModeOption.OPTION_ID, "Shadow Mode",
				ShadowModeOption.class, false, false);
		LocalMessageBroker messageBroker = new LocalMessageBroker();
		// In-memory storage and a local message broker keep all data inside the test process.
		IndexLayer indexLayer = new IndexLayer(new InMemoryStorageSystemProvider(),
				StorageCacheRegistry.createCacheProvider(messageBroker), messageBroker);
		// The schema naming the server option index is saved into the raw storage first; only then
		// is the regular global storage system opened over the same layer.
		IndexSchema.builder().updateProjectEntries(List.of(ServerOptionIndex.class)).build()
				.save(indexLayer.openRawGlobalStorageSystem());
		globalStorageSystem = indexLayer.openGlobalStorageSystem();
	}

	@AfterEach
	void tearDown() {
		ServerOptionRegistry.resetSingletonInstanceForTesting();
	}

	/** The mail reaches the server with its recipients, subject and body. */
	@Test
	void sendsHtmlMail() throws Exception {
		// Port 0 lets the system choose a free port, a backlog of 1 suffices for one client, and
		// binding to loopback keeps the socket local.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// receive runs on another thread so that accept and the replies happen while
			// sendHtmlMail blocks on the conversation; 250 accepts every recipient.
			CompletableFuture<List<String>> received = CompletableFuture.supplyAsync(() -> receive(server, "250"));
			new MailUtils(options(server)).sendHtmlMail(List.of("a@localhost", "b@localhost"), "Hello",
					"<b>Body</b>\n.dot", globalStorageSystem);
			// The 10 second limit bounds the wait if the session stalls, the same span as the
			// socket read timeout in receive.
			List<String> lines = received.get(10, TimeUnit.SECONDS);
			assertTrue(lines.contains("RCPT TO:<a@localhost>"));
			assertTrue(lines.contains("RCPT TO:<b@localhost>"));
			assertTrue(lines.contains("<b>Body</b>"));
			// a line starting with a dot is escaped so that it does not end the message
			assertTrue(lines.contains("..dot"));
			// receive stops right after QUIT, so QUIT being the last recorded line shows the
			// client ended the session normally.
			assertEquals("QUIT", lines.get(lines.size() - 1));
		}
	}

	/** A refused recipient is reported as failure. */
	@Test
	void refusedRecipientFails() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// The 550 reply refuses the recipient; the future is not awaited, and the server
			// socket is closed when the try block ends.
			CompletableFuture.supplyAsync(() -> receive(server, "550"));
			assertThrows(MailUtils.MailException.class, () -> new MailUtils(options(server))
					.sendHtmlMail(List.of("a@localhost"), "Hello", "Body", globalStorageSystem));
		}
	}

	/** In shadow mode no mail is sent: the send succeeds although no server listens. */
	@Test
	void sendsNothingInShadowMode() throws Exception {
		ShadowModeOption shadowMode = new ShadowModeOption();
		shadowMode.enabled = true;
		ServerOptionRegistry.getInstance().putOption(ServerOptionRegistry.SERVER_OPTION_CATEGORY,
				ShadowModeOption.OPTION_ID, null, shadowMode, globalStorageSystem.openGlobalIndex(ServerOptionIndex.class));
		SmtpServerOptions options;
		// The socket is opened only to obtain a free port and is closed before sending, so a
		// connection attempt would fail; the send finishing without an exception shows that no
		// connection was made.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			options = options(server);
		}
		new MailUtils(options).sendHtmlMail(List.of("a@localhost"), "Hello", "Body", globalStorageSystem);
	}

	private static SmtpServerOptions options(ServerSocket server) {
		SmtpServerOptions options = new SmtpServerOptions();
		options.host = "127.0.0.1";
		options.port = server.getLocalPort();
		return options;
	}

	/** Answers one SMTP session, replying with the given code to RCPT commands, and returns the lines received. */
	private static List<String> receive(ServerSocket server, String recipientReply) {
		List<String> lines = new ArrayList<>();
		try (Socket socket = server.accept()) {
			// A stalled client makes readLine throw after 10 seconds instead of blocking forever;
			// the exception is caught below.
			socket.setSoTimeout(10_000);
			BufferedReader in = new BufferedReader(
					new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			OutputStream out = socket.getOutputStream();
			reply(out, "220 localhost");
			// While data is true, lines are message content and not commands, until a line of just
			// a dot.
			boolean data = false;
			String line;
			while ((line = in.readLine()) != null) {
				lines.add(line);
				if (data) {
					// Only a line that is exactly a dot ends the message, so the escaped "..dot"
					// line stays content.
					if (line.equals(".")) {
						data = false;
						reply(out, "250 queued");
					}
				} else if (line.startsWith("EHLO") || line.startsWith("MAIL")) {
					reply(out, "250 ok");
				} else if (line.startsWith("RCPT")) {
					// Recipient replies use the code chosen by the test, for example 550 to
					// refuse.
					reply(out, recipientReply + " recipient");
				} else if (line.equals("DATA")) {
					data = true;
					reply(out, "354 go ahead");
				} else if (line.equals("QUIT")) {
					reply(out, "221 bye");
					// Leaving the loop after QUIT keeps QUIT as the last line of the result.
					break;
				}
			}
		} catch (Exception e) {
			// Errors become a recorded line instead of an exception, so the test sees a missing
			// expected line rather than a wrapped failure of the future.
			lines.add("error: " + e.getMessage());
		}
		return lines;
	}

	private static void reply(OutputStream out, String reply) throws Exception {
		// SMTP replies end with CRLF, and the flush makes each reply reach the client before the
		// next command is read.
		out.write((reply + "\r\n").getBytes(StandardCharsets.UTF_8));
		out.flush();
	}
}
