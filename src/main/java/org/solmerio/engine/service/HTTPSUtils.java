/*
 * Adds a TLS connector to a Jetty server that serves both HTTP/2 and HTTP/1.1, with ALPN choosing
 * between them after the handshake. enableHTTPS reads the keystore path, password and certificate
 * alias from the ServerConfiguration and first checks them by loading the keystore itself. Only
 * then does it hand them to the SslContextFactory, so a bad keystore fails with a
 * ServerStartFailedException during setup. Two JVM system properties, each read with
 * Boolean.getBoolean and so only active when set to "true", lift Jetty's default cipher exclusions
 * and turn off the SNI host check. The connector is only added to the server; it starts when the
 * caller starts the server.
 */
package org.solmerio.engine.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import org.solmerio.engine.service.config.ServerConfiguration;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.jetty.alpn.server.ALPNServerConnectionFactory;
import org.eclipse.jetty.http2.HTTP2Cipher;
import org.eclipse.jetty.http2.server.HTTP2ServerConnectionFactory;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.util.ssl.SslContextFactory;

/** Utilities for enabling TLS/HTTPS in the Jetty {@link Server}. */
public class HTTPSUtils {

	/** System property that can be set to true to allow weak ciphers. */
	private static final String WEAK_CIPHER_SYSTEM_PROPERTY = "com.melnevo.ssl.allow-weak-ciphers";

	/** System property that can be set to true to disable the SNI host check. */
	private static final String SKIP_SNI_HOST_CHECK_SYSTEM_PROPERTY = "com.melnevo.ssl.skip-sni-host-check";

	/**
	 * Enables the HTTPS connector.
	 * 
	 * @throws ServerStartFailedException
	 *             if the keystore file does not exist, is not readable or is not valid
	 */
	public static void enableHTTPS(Server server, ServerConfiguration serverConfiguration)
			throws ServerStartFailedException {
		// The factory is built first so that the weak-cipher setting is in place before any
		// keystore data is applied to it.
		SslContextFactory.Server sslContextFactory = createSslContextFactory();

		File keyStoreFile = new File(FileSystemUtils.normalizeSeparators(serverConfiguration.getKeyStorePath()));
		String keyStorePassword = serverConfiguration.getKeyStorePassword();
		String certificateAlias = serverConfiguration.getCertificateAlias();

		// Validation runs before anything is set on the factory, so a missing file, wrong password
		// or absent alias fails here with a specific message instead of later during server start.
		validateKeystoreSettings(keyStoreFile, keyStorePassword, certificateAlias);

		URI keyStoreUri = keyStoreFile.toURI();
		// The factory takes a resource location string, so the file is passed as a file URI rather
		// than a plain path.
		sslContextFactory.setKeyStorePath(keyStoreUri.toString());
		sslContextFactory.setKeyStorePassword(keyStorePassword);
		sslContextFactory.setCertAlias(certificateAlias);
		// This orders cipher suites so that those allowed for HTTP/2 are preferred, which keeps
		// negotiation from settling on a suite that would make the HTTP/2 connection fail.
		sslContextFactory.setCipherComparator(HTTP2Cipher.COMPARATOR);

		HttpConfiguration httpsConfiguration = new HttpConfiguration();
		httpsConfiguration.setSendServerVersion(false);
		httpsConfiguration.setSecurePort(serverConfiguration.getHttpsPort());
		// The constructor argument enables the SNI host check; it stays on unless the skip
		// property is set to "true".
		httpsConfiguration.addCustomizer(
				new SecureRequestCustomizer(!Boolean.getBoolean(SKIP_SNI_HOST_CHECK_SYSTEM_PROPERTY)));

		// Both protocol factories share the same configuration, so the server-version and
		// secure-port settings apply to HTTP/1.1 and HTTP/2 alike.
		HttpConnectionFactory httpFactory = new HttpConnectionFactory(httpsConfiguration);
		HTTP2ServerConnectionFactory http2Factory = new HTTP2ServerConnectionFactory(httpsConfiguration);

		ALPNServerConnectionFactory alpnFactory = new ALPNServerConnectionFactory();
		// HTTP/1.1 is used when the client offers no ALPN or none of the offered protocols match.
		alpnFactory.setDefaultProtocol(httpFactory.getProtocol());

		// The SSL factory names ALPN as its next protocol, so each decrypted connection goes to
		// alpnFactory, which then picks http2Factory or httpFactory.
		SslConnectionFactory sslFactory = new SslConnectionFactory(sslContextFactory, alpnFactory.getProtocol());

		ServerConnector serverConnector = new ServerConnector(server, sslFactory, alpnFactory, http2Factory,
				httpFactory);
		serverConnector.setPort(serverConfiguration.getHttpsPort());

		String host = serverConfiguration.getBindHostname();
		// With a null or empty hostname the connector is not restricted to one host and binds to
		// all interfaces.
		if (!StringUtils.isEmpty(host)) {
			serverConnector.setHost(host);
		}

		server.addConnector(serverConnector);
	}

	private static SslContextFactory.Server createSslContextFactory() {
		SslContextFactory.Server sslContextFactory = new SslContextFactory.Server();
		if (Boolean.getBoolean(WEAK_CIPHER_SYSTEM_PROPERTY)) {
			// Calling this with no arguments clears Jetty's default list of excluded cipher
			// suites, so weak suites become eligible.
			sslContextFactory.setExcludeCipherSuites();
		}
		return sslContextFactory;
	}

	private static void validateKeystoreSettings(File keyStoreFile, String keyStorePassword, String certificateAlias)
			throws ServerStartFailedException {
		// canRead is false both for a missing file and for one the process may not read, so the
		// message covers both cases.
		if (!keyStoreFile.canRead()) {
			throw new ServerStartFailedException("Keystore file does not exist or is not readable: " + keyStoreFile);
		}

		try (InputStream inputStream = new FileInputStream(keyStoreFile)) {
			KeyStore keyStore = KeyStore.getInstance("JKS");
			// A wrong password makes load throw an IOException, which ends up in the first catch
			// below.
			keyStore.load(inputStream, keyStorePassword.toCharArray());
			if (!keyStore.containsAlias(certificateAlias)) {
				throw new ServerStartFailedException(
						"Keystore " + keyStoreFile + " does not contain specified alias: " + certificateAlias);
			}
		} catch (IOException e) {
			// Any IOException, including a wrong password, becomes this message, which adds the
			// running Java version for diagnosis.
			throw new ServerStartFailedException(
					"Failed to read keystore. One possible reason could be, that the keystore was created with a different (likely newer) Java version than this instance is using. Current Java version: "
							+ System.getProperty("java.version"),
					e);
		} catch (KeyStoreException | NoSuchAlgorithmException | CertificateException e) {
			// Keystore, algorithm and certificate errors are wrapped with their original cause.
			throw new ServerStartFailedException(e);
		}
	}

}
