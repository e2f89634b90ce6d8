/*
 * Sends HTML e-mail by running a hand-written SMTP dialogue over a socket. sendHtmlMail opens the
 * connection with openSocket and sends each step through command, which writes one line and has
 * expect check the reply code. buildMessage produces the DATA payload. The SmtpServerOptions
 * passed to the constructor are the only state and are read on every send. The steps must keep
 * SMTP order: greeting, EHLO, optional AUTH LOGIN, MAIL FROM, one RCPT TO per recipient, DATA,
 * QUIT.
 */
package com.melnevo.core.mail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.List;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.option.ShadowModeOption;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Sends e-mails through the SMTP server configured in {@link SmtpServerOptions}, speaking plain SMTP (RFC 5321) with
 * optional SSL and AUTH LOGIN. No mail is sent while the instance is in shadow mode.
 */
public class MailUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Timeout for connecting to and reading from the SMTP server. */
	private static final int TIMEOUT_MILLIS = 30_000;

	/** The SMTP server settings. */
	private final SmtpServerOptions options;

	/** Constructor. */
	public MailUtils(SmtpServerOptions options) {
		// Only the reference is stored, so later changes to the public fields of the options
		// object affect later sends.
		this.options = options;
	}

	/** Returns the configured SMTP server settings. */
	public static SmtpServerOptions getMailOptions(GlobalStorageSystem globalStorageSystem) throws StorageException {
		return ServerOptionRegistry.getInstance().getServerOption(SmtpServerOptions.OPTION_ID,
				SmtpServerOptions.class, IndexUtils.openServerOptionIndex(globalStorageSystem));
	}

	/** Returns the configured notification setting. */
	public static MailNotificationOption getNotificationOption(ServerOptionIndex serverOptionIndex)
			throws StorageException {
		return ServerOptionRegistry.getInstance().getServerOption(MailNotificationOption.OPTION_ID,
				MailNotificationOption.class, serverOptionIndex);
	}

	/** Sends an HTML mail with the given subject and body to the recipients, unless shadow mode is on. */
	public void sendHtmlMail(List<String> recipients, String subject, String htmlBody,
			GlobalStorageSystem globalStorageSystem) throws MailException, StorageException {
		// Shadow mode is checked before anything else, so no connection is opened and only the
		// subject is logged.
		if (ShadowModeOption.isShadowModeEnabled(globalStorageSystem)) {
			LOGGER.info("Shadow mode is enabled, not sending mail '" + subject + "'.");
			return;
		}
		// With no recipients there would be no RCPT TO, so the method returns before connecting.
		if (recipients.isEmpty()) {
			return;
		}
		try (Socket socket = openSocket()) {
			// The connect timeout in openSocket does not cover reads; this makes each blocking
			// readLine in expect fail with an IOException after 30 seconds.
			socket.setSoTimeout(TIMEOUT_MILLIS);
			BufferedReader in = new BufferedReader(
					new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			OutputStream out = socket.getOutputStream();
			expect(in, 220);
			command(in, out, "EHLO localhost", 250);
			// The server answers 334 to ask first for the base64 user name and then for the
			// password, and 235 once it accepts them.
			if (!StringUtils.isEmpty(options.username)) {
				command(in, out, "AUTH LOGIN", 334);
				command(in, out, base64(options.username), 334);
				command(in, out, base64(options.password), 235);
			}
			command(in, out, "MAIL FROM:<" + options.sender + ">", 250);
			for (String recipient : recipients) {
				// 251 is also accepted; it is the reply for a recipient that the server forwards.
				command(in, out, "RCPT TO:<" + recipient + ">", 250, 251);
			}
			command(in, out, "DATA", 354);
			// buildMessage ends without a line break, so "\r\n." here plus the CRLF added by
			// command forms the CRLF.CRLF end-of-data marker.
			command(in, out, buildMessage(recipients, subject, htmlBody) + "\r\n.", 250);
			command(in, out, "QUIT", 221);
		} catch (IOException e) {
			// Only I/O failures are wrapped with host and port; a MailException from an unexpected
			// reply passes through unchanged, and try-with-resources closes the socket in both
			// cases.
			throw new MailException("Could not send mail via " + options.host + ":" + options.port + ": "
					+ e.getMessage(), e);
		}
	}

	/** Opens the connection to the SMTP server. */
	private Socket openSocket() throws IOException {
		if (options.ssl) {
			Socket plainSocket = new Socket();
			plainSocket.connect(new InetSocketAddress(options.host, options.port), TIMEOUT_MILLIS);
			SSLSocket sslSocket = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
					.createSocket(plainSocket, options.host, options.port, true);
			SSLParameters sslParameters = sslSocket.getSSLParameters();
			// HTTPS endpoint identification makes the TLS handshake check that the server
			// certificate matches options.host.
			sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
			sslSocket.setSSLParameters(sslParameters);
			return sslSocket;
		}
		Socket socket = new Socket();
		socket.connect(new InetSocketAddress(options.host, options.port), TIMEOUT_MILLIS);
		return socket;
	}

	/** Builds the message headers and the dot-stuffed HTML body. */
	private String buildMessage(List<String> recipients, String subject, String htmlBody) {
		StringBuilder message = new StringBuilder();
		message.append("From: ").append(options.sender).append("\r\n");
		message.append("To: ").append(String.join(", ", recipients)).append("\r\n");
		// The subject is sent as an RFC 2047 encoded word, the base64 of its UTF-8 bytes, so
		// non-ASCII characters survive in the header.
		message.append("Subject: =?UTF-8?B?").append(base64(subject)).append("?=\r\n");
		message.append("Date: ").append(DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now()))
				.append("\r\n");
		message.append("MIME-Version: 1.0\r\n");
		message.append("Content-Type: text/html; charset=UTF-8\r\n");
		message.append("Content-Transfer-Encoding: 8bit\r\n\r\n");
		// The limit -1 keeps trailing empty lines. A line starting with a dot gets a second one,
		// so ".end" is sent as "..end" and never ends the data early.
		for (String line : htmlBody.split("\r?\n", -1)) {
			if (line.startsWith(".")) {
				message.append('.');
			}
			message.append(line).append("\r\n");
		}
		return message.toString().stripTrailing();
	}

	/** Sends the command and checks the reply code. */
	private static void command(BufferedReader in, OutputStream out, String command, int... expectedCodes)
			throws IOException, MailException {
		out.write((command + "\r\n").getBytes(StandardCharsets.UTF_8));
		out.flush();
		expect(in, expectedCodes);
	}

	/** Reads a (possibly multi-line) reply and checks its code. */
	private static void expect(BufferedReader in, int... expectedCodes) throws IOException, MailException {
		// Continuation lines carry a dash after the code, as in "250-SIZE". They are skipped, and
		// only the final line, such as "250 OK", is checked.
		String line = in.readLine();
		while (line != null && line.length() > 3 && line.charAt(3) == '-') {
			line = in.readLine();
		}
		if (line == null || line.length() < 3) {
			throw new MailException("SMTP server closed the connection unexpectedly.", null);
		}
		int code = Integer.parseInt(line.substring(0, 3));
		for (int expectedCode : expectedCodes) {
			if (code == expectedCode) {
				return;
			}
		}
		throw new MailException("SMTP server replied: " + line, null);
	}

	/**
	 * Encodes the UTF-8 bytes as base64, so "ab" becomes "YWI=". It is used for the AUTH LOGIN
	 * credentials and for the subject.
	 */
	private static String base64(String value) {
		return Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
	}

	/** Thrown if sending a mail fails. */
	public static class MailException extends Exception {

		private static final long serialVersionUID = 1L;

		/** Constructor. */
		public MailException(String message, Throwable cause) {
			super(message, cause);
		}
	}
}
