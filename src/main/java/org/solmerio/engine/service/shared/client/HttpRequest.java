package org.solmerio.engine.service.shared.client;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;

/**
 * A request to a REST service of a remote server, with the formats of its body
 * and its result. It is sent with {@link #with(ServerDetails, HttpRequest)}.
 *
 * @param <T>
 *            the type of the result
 */
public class HttpRequest<T> {

	/** The HTTP method. */
	private final String method;

	/** The URI called. */
	private final URI uri;

	/** The serialized body (null for none). */
	private final String body;

	/** The content type of the body (null for none). */
	private final String contentType;

	/** The format of the result. */
	private final IDeserializationFormat<T> resultFormat;

	/** Constructor. */
	private HttpRequest(String method, URI uri, String body, String contentType,
			IDeserializationFormat<T> resultFormat) {
		this.method = method;
		this.uri = uri;
		this.body = body;
		this.contentType = contentType;
		this.resultFormat = resultFormat;
	}

	/** Creates a GET request. */
	public static <T> HttpRequest<T> get(IDeserializationFormat<T> resultFormat, URI uri) {
		return new HttpRequest<>("GET", uri, null, null, resultFormat);
	}

	/** Creates a POST request with the given body. */
	public static <B, T> HttpRequest<T> post(ISerializationFormat<B> bodyFormat, B body,
			IDeserializationFormat<T> resultFormat, URI uri) {
		return new HttpRequest<>("POST", uri, bodyFormat.serialize(body), bodyFormat.getContentType(), resultFormat);
	}

	/**
	 * Sends the request to the server with its credentials (basic
	 * authentication) and returns the deserialized result.
	 *
	 * @throws ServiceCallException
	 *             if the call fails or the server answers with an error status.
	 */
	public static <T> T with(ServerDetails serverDetails, HttpRequest<T> request) throws ServiceCallException {
		Duration timeout = Duration.ofSeconds(serverDetails.getTimeoutSeconds());
		String credentials = serverDetails.getUsername() + ":" + serverDetails.getPassword();
		java.net.http.HttpRequest.Builder builder = java.net.http.HttpRequest.newBuilder(request.uri).timeout(timeout)
				.header("Authorization",
						"Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)))
				.header("Accept", "application/json");
		if (request.body == null) {
			builder.method(request.method, java.net.http.HttpRequest.BodyPublishers.noBody());
		} else {
			builder.header("Content-Type", request.contentType).method(request.method,
					java.net.http.HttpRequest.BodyPublishers.ofString(request.body, StandardCharsets.UTF_8));
		}

		HttpClient client = HttpClient.newBuilder().connectTimeout(timeout)
				.followRedirects(HttpClient.Redirect.NORMAL).build();
		try {
			HttpResponse<String> response = client.send(builder.build(),
					HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
			if (response.statusCode() >= 300) {
				throw new ServiceCallException("Call to " + request.uri + " failed with status "
						+ response.statusCode() + ": " + response.body(), response.statusCode());
			}
			return request.resultFormat.deserialize(response.body());
		} catch (IOException e) {
			throw new ServiceCallException("Call to " + request.uri + " failed: " + e.getMessage(), e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new ServiceCallException("Call to " + request.uri + " was interrupted", e);
		}
	}
}
