package com.melnevo.index.repository.git.common;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Client of the REST API of a Git hosting platform, authenticated with the account of a connector: HTTP basic
 * authentication with its user name and password, or its password as bearer token if it has no user name.
 */
public class GitPlatformClient {

	/** The timeout of connections and requests. */
	private static final Duration TIMEOUT = Duration.ofSeconds(60);

	/** The HTTP client. */
	private static final HttpClient HTTP_CLIENT = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();

	/** The URL of the API (ending in a slash). */
	private final String apiUrl;

	/** The credentials (null for anonymous requests). */
	private final @Nullable ExternalCredentials credentials;

	/** Constructor. */
	public GitPlatformClient(String apiUrl, @Nullable ExternalCredentials credentials) {
		this.apiUrl = StringUtils.ensureEndsWith(apiUrl, "/");
		this.credentials = credentials;
	}

	/** Returns the JSON answer to the GET of the API path, empty if the platform answers 404. */
	public Optional<JsonNode> get(String path) throws ServiceCallException {
		HttpResponse<String> response = send(request(path).GET());
		if (response.statusCode() == 404) {
			return Optional.empty();
		}
		return Optional.of(parse(path, response));
	}

	/** POSTs the object as JSON to the API path and returns the JSON answer. */
	public JsonNode post(String path, Object body) throws ServiceCallException {
		String json;
		try {
			json = JsonUtils.serializeToJSON(body);
		} catch (RuntimeException e) {
			throw new ServiceCallException("Could not write the request to " + path, e);
		}
		HttpResponse<String> response = send(request(path).header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(json)));
		return parse(path, response);
	}

	private HttpRequest.Builder request(String path) {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(apiUrl + path)).timeout(TIMEOUT)
				.header("Accept", "application/json");
		if (credentials != null && !StringUtils.isEmpty(credentials.username)) {
			request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(
					(credentials.username + ":" + credentials.password).getBytes(StandardCharsets.UTF_8)));
		} else if (credentials != null && !StringUtils.isEmpty(credentials.password)) {
			request.header("Authorization", "Bearer " + credentials.password);
		}
		return request;
	}

	private HttpResponse<String> send(HttpRequest.Builder request) throws ServiceCallException {
		HttpRequest built = request.build();
		try {
			HttpResponse<String> response = HTTP_CLIENT.send(built, HttpResponse.BodyHandlers.ofString());
			if (response.statusCode() >= 300 && response.statusCode() != 404) {
				throw new ServiceCallException(
						built.uri() + " answered " + response.statusCode() + ": " + response.body(), response.statusCode());
			}
			return response;
		} catch (IOException e) {
			throw new ServiceCallException("Could not reach " + built.uri() + ": " + e.getMessage(), e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new ServiceCallException("Interrupted while calling " + built.uri(), e);
		}
	}

	private static JsonNode parse(String path, HttpResponse<String> response) throws ServiceCallException {
		try {
			return JsonUtils.getObjectMapper().readTree(response.body());
		} catch (IOException e) {
			throw new ServiceCallException("Invalid answer to " + path + ": " + e.getMessage(), e);
		}
	}
}
