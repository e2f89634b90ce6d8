package com.melnevo.core.authenticate.github;

import com.fasterxml.jackson.databind.JsonNode;
import com.melnevo.core.authenticate.github.dto.Installation;
import com.melnevo.core.authenticate.github.dto.InstallationRepositories;
import com.melnevo.core.authenticate.github.dto.InstallationRepository;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;

/**
 * Client acting as a GitHub App (as opposed to a user): it authenticates with a JSON web token signed with the private
 * key of the app and obtains installation tokens to access the repositories of its installations. Installation
 * tokens are kept in the {@link AccessTokenIndex} until shortly before they expire.
 */
public class GithubMachineManClient {

	/** The DER encoding of the rsaEncryption algorithm identifier (OID 1.2.840.113549.1.1.1 with NULL). */
	private static final byte[] RSA_ALGORITHM_IDENTIFIER = { 0x30, 0x0d, 0x06, 0x09, 0x2a, (byte) 0x86, 0x48,
			(byte) 0x86, (byte) 0xf7, 0x0d, 0x01, 0x01, 0x01, 0x05, 0x00 };

	/** Installation tokens are renewed if they expire within this duration. */
	private static final Duration TOKEN_RENEWAL_MARGIN = Duration.ofMinutes(5);

	/** The app. */
	private final GitHubApplicationDescription description;

	/** Caches the installation tokens. */
	private final AccessTokenIndex accessTokenIndex;

	/** The URL of the API of the server of the app. */
	private final String apiUrl;

	public GithubMachineManClient(GitHubApplicationDescription description, AccessTokenIndex accessTokenIndex) {
		this.description = description;
		this.accessTokenIndex = accessTokenIndex;
		this.apiUrl = GitHubRequestClient.getApiUrl(description.serverUrl);
	}

	/** Returns the installations of this app that the user (given by the OAuth token) has access to. */
	public List<Installation> getUserInstallations(String userToken) throws ServiceCallException {
		List<Installation> result = new ArrayList<>();
		String url = apiUrl + "user/installations?per_page=100";
		while (url != null) {
			HttpResponse<String> response = GitHubRequestClient
					.send(HttpRequest.newBuilder(URI.create(url)).header("Authorization", "token " + userToken));
			for (JsonNode node : readTree(response).path("installations")) {
				Installation installation = GitHubRequestClient.MAPPER.convertValue(node, Installation.class);
				if (String.valueOf(installation.getAppId()).equals(description.appId)) {
					result.add(installation);
				}
			}
			url = GitHubRequestClient.getNextPageUrl(response);
		}
		return result;
	}

	/** Returns the GitHub server URL of the app. */
	public String getServerUrl() {
		return description.serverUrl;
	}

	/** Returns all installations of this app, read with the app's own token. */
	public List<Installation> getAppInstallations() throws ServiceCallException {
		List<Installation> result = new ArrayList<>();
		String url = apiUrl + "app/installations?per_page=100";
		while (url != null) {
			HttpResponse<String> response = GitHubRequestClient
					.send(HttpRequest.newBuilder(URI.create(url)).header("Authorization", "Bearer " + createAppToken()));
			for (JsonNode node : readTree(response)) {
				result.add(GitHubRequestClient.MAPPER.convertValue(node, Installation.class));
			}
			url = GitHubRequestClient.getNextPageUrl(response);
		}
		return result;
	}

	/** Returns the repositories of the installation. */
	public InstallationRepositories getInstallationRepositories(long installationId)
			throws StorageException, ServiceCallException {
		String token = getInstallationToken(installationId);
		InstallationRepositories result = new InstallationRepositories();
		String url = apiUrl + "installation/repositories?per_page=100";
		while (url != null) {
			HttpResponse<String> response = GitHubRequestClient
					.send(HttpRequest.newBuilder(URI.create(url)).header("Authorization", "token " + token));
			for (JsonNode node : readTree(response).path("repositories")) {
				result.getRepositories()
						.add(GitHubRequestClient.MAPPER.convertValue(node, InstallationRepository.class));
			}
			url = GitHubRequestClient.getNextPageUrl(response);
		}
		return result;
	}

	/** Returns a valid access token of the installation, from the cache or newly requested. */
	public String getInstallationToken(long installationId) throws StorageException, ServiceCallException {
		String key = "github-installation:" + description.serverUrl + ":" + installationId;
		String cached = accessTokenIndex.getValue(key);
		if (cached != null) {
			// Stored as "<expiry in epoch milliseconds>:<token>".
			String[] parts = cached.split(":", 2);
			if (Long.parseLong(parts[0]) > Instant.now().plus(TOKEN_RENEWAL_MARGIN).toEpochMilli()) {
				return parts[1];
			}
		}
		HttpResponse<String> response = GitHubRequestClient
				.send(HttpRequest.newBuilder(URI.create(apiUrl + "app/installations/" + installationId + "/access_tokens"))
						.header("Authorization", "Bearer " + createAppToken())
						.POST(HttpRequest.BodyPublishers.noBody()));
		JsonNode answer = readTree(response);
		String token = answer.path("token").asText();
		long expiry = Instant.parse(answer.path("expires_at").asText()).toEpochMilli();
		accessTokenIndex.setValue(key, expiry + ":" + token);
		return token;
	}

	/** Creates the JSON web token authenticating the app, valid for nine minutes. */
	private String createAppToken() throws ServiceCallException {
		Instant now = Instant.now();
		// Issued a minute in the past to allow for clock drift.
		JWTClaimsSet claims = new JWTClaimsSet.Builder().issuer(description.appId)
				.issueTime(Date.from(now.minusSeconds(60))).expirationTime(Date.from(now.plusSeconds(540))).build();
		SignedJWT jwt = new SignedJWT(new JWSHeader(JWSAlgorithm.RS256), claims);
		try {
			jwt.sign(new RSASSASigner(readPrivateKey(description.privateKey)));
		} catch (JOSEException | GeneralSecurityException | IllegalArgumentException e) {
			throw new ServiceCallException("Could not sign the token of GitHub App " + description.appId, e);
		}
		return jwt.serialize();
	}

	/** Reads an RSA private key in PEM format (PKCS#1 or PKCS#8). */
	private static PrivateKey readPrivateKey(String pem) throws GeneralSecurityException {
		boolean isPkcs1 = pem.contains("BEGIN RSA PRIVATE KEY");
		String base64 = pem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
		byte[] der = Base64.getDecoder().decode(base64);
		if (isPkcs1) {
			// PKCS#8 wraps the PKCS#1 key: SEQUENCE { INTEGER 0, algorithm identifier, OCTET STRING key }.
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			content.writeBytes(new byte[] { 0x02, 0x01, 0x00 });
			content.writeBytes(RSA_ALGORITHM_IDENTIFIER);
			content.writeBytes(derElement(0x04, der));
			der = derElement(0x30, content.toByteArray());
		}
		return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
	}

	/** Encodes a DER element with the given tag and content. */
	private static byte[] derElement(int tag, byte[] content) {
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		result.write(tag);
		int length = content.length;
		if (length < 0x80) {
			result.write(length);
		} else {
			int numBytes = (Integer.SIZE - Integer.numberOfLeadingZeros(length) + 7) / 8;
			result.write(0x80 | numBytes);
			for (int i = numBytes - 1; i >= 0; i--) {
				result.write(length >>> (8 * i));
			}
		}
		result.writeBytes(content);
		return result.toByteArray();
	}

	/** Parses the JSON answer. */
	private static JsonNode readTree(HttpResponse<String> response) throws ServiceCallException {
		try {
			return GitHubRequestClient.MAPPER.readTree(response.body());
		} catch (IOException e) {
			throw new ServiceCallException("Invalid answer of GitHub: " + response.uri(), e);
		}
	}
}
