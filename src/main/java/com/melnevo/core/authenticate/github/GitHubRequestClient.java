package com.melnevo.core.authenticate.github;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnevo.core.authenticate.github.dto.Collaborator;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.service.shared.client.ServiceCallException;

/**
 * Client for the REST API of a GitHub server, authenticated with the OAuth token of a user. Requests that may take
 * long are run asynchronously and return a {@link Future}.
 */
public class GitHubRequestClient {

	/** How long {@link #getWithTimeout(Future)} waits. */
	private static final Duration TIMEOUT = Duration.ofSeconds(30);

	/** The URL of the API of github.com. */
	private static final String GITHUB_COM_API_URL = "https://api.github.com/";

	/** Matches the URL of the next page in a Link header. */
	private static final Pattern NEXT_LINK_PATTERN = Pattern.compile("<([^>]+)>;\\s*rel=\"next\"");

	/** Matches a repository path "owner/name". */
	private static final Pattern REPOSITORY_PATH_PATTERN = Pattern.compile("[^/\\s]+/[^/\\s]+");

	/** Reads the JSON responses, ignoring fields that are not needed. */
	static final ObjectMapper MAPPER = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	/** The shared HTTP client. */
	private static final HttpClient HTTP_CLIENT = HttpClient.newBuilder().connectTimeout(TIMEOUT)
			.followRedirects(HttpClient.Redirect.NORMAL).build();

	/** The token (may be null for unauthenticated requests). */
	private final String token;

	/** The URL of the API of the server. */
	private final String apiUrl;

	/** Creates a client for the server (e.g. https://github.com/) with the OAuth token of a user. */
	public GitHubRequestClient(String token, String serverUrl) {
		this.token = token;
		this.apiUrl = getApiUrl(serverUrl);
	}

	/** Returns the URL of the REST API of the given GitHub server. */
	public static String getApiUrl(String serverUrl) {
		String url = serverUrl.endsWith("/") ? serverUrl : serverUrl + "/";
		if (url.equals("https://github.com/")) {
			return GITHUB_COM_API_URL;
		}
		// GitHub Enterprise serves its API below the server URL.
		return url + "api/v3/";
	}

	/** Returns the collaborators of the repository ("owner/name") and their permissions. */
	public Future<List<Collaborator>> getCollaborators(String repositoryPath) throws IOException {
		checkRepositoryPath(repositoryPath);
		return CompletableFuture.supplyAsync(
				() -> unchecked(() -> getAllPages("repos/" + repositoryPath + "/collaborators", Collaborator.class)));
	}

	/** Returns whether the repository ("owner/name") is public. */
	public Future<Boolean> isProjectPublic(String repositoryPath) {
		return CompletableFuture.supplyAsync(
				() -> unchecked(() -> !getJson("repos/" + repositoryPath).path("private").asBoolean(true)));
	}

	/** Returns the verified e-mail addresses of the user. */
	public Future<List<String>> getVerifiedUserEMails() {
		return CompletableFuture.supplyAsync(() -> unchecked(() -> {
			List<String> emails = new ArrayList<>();
			for (JsonNode email : getJson("user/emails")) {
				if (email.path("verified").asBoolean()) {
					emails.add(email.path("email").asText());
				}
			}
			return emails;
		}));
	}

	/** Returns the languages of the repository ("owner/name") with the number of bytes written in each. */
	public Future<Map<String, Long>> getProjectLanguages(String repositoryPath) throws IOException {
		checkRepositoryPath(repositoryPath);
		JavaType type = MAPPER.getTypeFactory().constructMapType(Map.class, String.class, Long.class);
		return CompletableFuture.supplyAsync(
				() -> unchecked(() -> MAPPER.readValue(get(apiUrl + "repos/" + repositoryPath + "/languages").body(),
						type)));
	}

	/** Returns the user the token belongs to. */
	JsonNode getAuthenticatedUser() throws ServiceCallException {
		return getJson("user");
	}

	/** Waits for the result of the future, failing after a timeout. */
	public static <T> T getWithTimeout(Future<T> future) throws ExecutionException {
		try {
			return future.get(TIMEOUT.toSeconds(), TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new ExecutionException("Interrupted while waiting for GitHub", e);
		} catch (TimeoutException e) {
			future.cancel(true);
			throw new ExecutionException("GitHub did not answer in time", e);
		}
	}

	/** Fails if the path is not of the form "owner/name". */
	private static void checkRepositoryPath(String repositoryPath) throws IOException {
		if (repositoryPath == null || !REPOSITORY_PATH_PATTERN.matcher(repositoryPath).matches()) {
			throw new IOException("Not a GitHub repository path (owner/name): " + repositoryPath);
		}
	}

	/** Returns the JSON answer of the API path. */
	private JsonNode getJson(String path) throws ServiceCallException {
		try {
			return MAPPER.readTree(get(apiUrl + path).body());
		} catch (IOException e) {
			throw new ServiceCallException("Invalid answer of GitHub for " + path, e);
		}
	}

	/** Returns the elements of all pages of the API path, which must answer with a JSON array. */
	private <T> List<T> getAllPages(String path, Class<T> elementType) throws ServiceCallException {
		List<T> result = new ArrayList<>();
		String url = apiUrl + path + "?per_page=100";
		JavaType type = MAPPER.getTypeFactory().constructCollectionType(List.class, elementType);
		while (url != null) {
			HttpResponse<String> response = get(url);
			try {
				result.addAll(MAPPER.readValue(response.body(), type));
			} catch (IOException e) {
				throw new ServiceCallException("Invalid answer of GitHub for " + path, e);
			}
			url = getNextPageUrl(response);
		}
		return result;
	}

	/** Returns the URL of the next page, or null if this is the last one. */
	static String getNextPageUrl(HttpResponse<String> response) {
		String link = response.headers().firstValue("Link").orElse("");
		Matcher matcher = NEXT_LINK_PATTERN.matcher(link);
		if (matcher.find()) {
			return matcher.group(1);
		}
		return null;
	}

	/** Performs a GET request with the token of this client. */
	private HttpResponse<String> get(String url) throws ServiceCallException {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).GET();
		if (token != null) {
			request.header("Authorization", "token " + token);
		}
		return send(request);
	}

	/** Sends the request, accepting only successful answers. */
	static HttpResponse<String> send(HttpRequest.Builder requestBuilder) throws ServiceCallException {
		HttpRequest request = requestBuilder.timeout(TIMEOUT).header("Accept", "application/vnd.github+json")
				.build();
		try {
			HttpResponse<String> response = HTTP_CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
			if (response.statusCode() < 200 || response.statusCode() >= 300) {
				throw new ServiceCallException("GitHub answered " + request.uri() + " with status "
						+ response.statusCode() + ": " + response.body(), response.statusCode());
			}
			return response;
		} catch (IOException e) {
			throw new ServiceCallException("Request to GitHub failed: " + request.uri(), e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new ServiceCallException("Interrupted request to GitHub: " + request.uri(), e);
		}
	}

	/** Runs the action, wrapping its exception so that the future completes exceptionally. */
	private static <T> T unchecked(GitHubAction<T> action) {
		try {
			return action.run();
		} catch (ServiceCallException | IOException e) {
			throw new CompletionException(e);
		}
	}

	/** A request to GitHub. */
	@FunctionalInterface
	private interface GitHubAction<T> {

		/** Performs the request. */
		T run() throws ServiceCallException, IOException;
	}
}
