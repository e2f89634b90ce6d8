package com.melnevo.index.repository.git.gerrit;

import com.fasterxml.jackson.core.type.TypeReference;
import com.melnevo.index.repository.git.gerrit.data.ChangeInfo;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.string.StringUtils;

/** Client of the REST API of a Gerrit server. */
public class GerritRestClient {

	/** Gerrit prefixes its JSON answers with this line against cross-site script inclusion. */
	private static final String XSSI_PREFIX = ")]}'";

	/** The format of dates in Gerrit queries. */
	private static final DateTimeFormatter QUERY_DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
			.withZone(ZoneOffset.UTC);

	private final String serverUrl;

	private final String username;

	private final String password;

	private final List<String> additionalQueryOptions;

	private final Duration timeout;

	private final EAuthenticationMode authenticationMode;

	private final HttpClient httpClient;

	/**
	 * Constructor.
	 *
	 * @param additionalQueryOptions options (the <code>o</code> parameter) requested with changes besides the
	 *                               current revision.
	 */
	public GerritRestClient(String serverUrl, String username, String password, List<String> additionalQueryOptions,
			int timeoutSeconds, EAuthenticationMode authenticationMode) {
		this.serverUrl = StringUtils.ensureEndsWith(serverUrl, "/");
		this.username = username;
		this.password = password;
		this.additionalQueryOptions = additionalQueryOptions;
		this.timeout = Duration.ofSeconds(timeoutSeconds);
		this.authenticationMode = authenticationMode;
		this.httpClient = HttpClient.newBuilder().connectTimeout(timeout).build();
	}

	/** Returns the open changes of the project updated after the time (in seconds since 1970), with their revision. */
	public List<ChangeInfo> getOpenChangesAfter(String project, long epochSeconds) throws ServiceCallException {
		String query = "project:" + project + " status:open after:\""
				+ QUERY_DATE_FORMAT.format(Instant.ofEpochSecond(epochSeconds)) + "\"";
		StringBuilder path = new StringBuilder("changes/?q=").append(encode(query)).append("&o=CURRENT_REVISION");
		for (String option : additionalQueryOptions) {
			path.append("&o=").append(encode(option));
		}
		String json = get(path.toString());
		try {
			return JsonUtils.getObjectMapper().readValue(json, new TypeReference<ArrayList<ChangeInfo>>() {
			});
		} catch (IOException e) {
			throw new ServiceCallException("Invalid answer of Gerrit: " + e.getMessage(), e);
		}
	}

	/** Reviews the patch set of the change with the message and the score of the label. */
	public void setReview(String change, String patchSet, String message, String label, int score)
			throws ServiceCallException {
		Map<String, Object> review = Map.of("message", message, "labels", Map.of(label, score));
		send("changes/" + change + "/revisions/" + patchSet + "/review", HttpRequest.newBuilder()
				.header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(JsonUtils.serializeToJSON(review))));
	}

	private String get(String path) throws ServiceCallException {
		return send(path, HttpRequest.newBuilder().GET());
	}

	private String send(String path, HttpRequest.Builder request) throws ServiceCallException {
		String apiPath = authenticationMode == EAuthenticationMode.ANONYMOUS ? path : "a/" + path;
		request.uri(URI.create(serverUrl + apiPath)).timeout(timeout).header("Accept", "application/json");
		if (authenticationMode == EAuthenticationMode.BASIC) {
			request.header("Authorization", "Basic " + Base64.getEncoder()
					.encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8)));
		}
		HttpResponse<String> response;
		try {
			response = httpClient.send(request.build(), HttpResponse.BodyHandlers.ofString());
		} catch (IOException e) {
			throw new ServiceCallException("Could not reach Gerrit at " + serverUrl + ": " + e.getMessage(), e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new ServiceCallException("Interrupted while calling Gerrit", e);
		}
		if (response.statusCode() != 200) {
			throw new ServiceCallException(
					"Gerrit answered " + response.statusCode() + " for " + apiPath + ": " + response.body());
		}
		return StringUtils.stripPrefix(response.body(), XSSI_PREFIX);
	}

	private static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	/** How the client authenticates at Gerrit. */
	public enum EAuthenticationMode {

		/** HTTP basic authentication with user name and HTTP password. */
		BASIC,

		/** No authentication (only public changes are visible). */
		ANONYMOUS
	}
}
