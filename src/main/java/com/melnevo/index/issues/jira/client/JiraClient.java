package com.melnevo.index.issues.jira.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.model.ExternalToolIssueCustomField;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.solmerio.lib.commons.string.StringUtils;

/** Client of the REST API of a Jira server, for one user. */
public class JiraClient {

	/** Path of the REST API below the server URL. */
	private static final String API_PATH = "/rest/api/2/";

	/** Number of issues asked for per search request. */
	private static final int PAGE_SIZE = 100;

	/** Format of the dates in JQL queries (minutes, read here as UTC). */
	private static final DateTimeFormatter JQL_DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm")
			.withZone(ZoneOffset.UTC);

	private static final ObjectMapper MAPPER = new ObjectMapper();

	/** The URL of the server, without trailing slash. */
	private final String serverUrl;

	/** The value of the basic authorization header. */
	private final String authorization;

	private final HttpClient httpClient = HttpClient.newHttpClient();

	/** Constructor. */
	public JiraClient(String serverUrl, String username, String password) {
		this.serverUrl = StringUtils.stripSuffix(serverUrl, "/");
		this.authorization = "Basic " + Base64.getEncoder()
				.encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
	}

	/** Returns the URL of the server, without trailing slash. */
	public String getServerUrl() {
		return serverUrl;
	}

	/**
	 * Returns the names of the projects of the Jira server that the user may access, by project key. Only the
	 * projects with the given keys are returned, all projects if none are given.
	 */
	public static Map<String, String> getProjectNamesByKey(String serverUrl, String username, String password,
			List<String> projectKeys) throws BugTrackerException {
		return new JiraClient(serverUrl, username, password).getProjectNamesByKey(projectKeys);
	}

	/** @see #getProjectNamesByKey(String, String, String, List) */
	public Map<String, String> getProjectNamesByKey(List<String> projectKeys) throws BugTrackerException {
		Map<String, String> projectNamesByKey = new TreeMap<>();
		for (JsonNode project : send(get("project"), "the project list")) {
			String key = project.path("key").asText();
			if (projectKeys.isEmpty() || projectKeys.contains(key)) {
				projectNamesByKey.put(key, project.path("name").asText());
			}
		}
		return projectNamesByKey;
	}

	/** Returns the custom fields of the issues of the server. */
	public List<ExternalToolIssueCustomField> getCustomFields() throws BugTrackerException {
		List<ExternalToolIssueCustomField> customFields = new ArrayList<>();
		for (JsonNode field : send(get("field"), "the field list")) {
			if (field.path("custom").asBoolean()) {
				customFields.add(new ExternalToolIssueCustomField(field.path("id").asText(), field.path("name").asText()));
			}
		}
		return customFields;
	}

	/**
	 * Returns the issues (as the server describes them, with all their fields) of the projects with the given keys
	 * that were updated at or after the given time (in the minute of it), the least recently updated first.
	 */
	public List<JsonNode> searchIssues(List<String> projectKeys, long updatedSince) throws BugTrackerException {
		List<String> quotedKeys = new ArrayList<>();
		projectKeys.forEach(key -> quotedKeys.add("\"" + key + "\""));
		String jql = "project in (" + String.join(",", quotedKeys) + ") AND updated >= \""
				+ JQL_DATE_FORMAT.format(Instant.ofEpochMilli(updatedSince)) + "\" ORDER BY updated ASC";
		List<JsonNode> issues = new ArrayList<>();
		int total;
		do {
			JsonNode page = send(get("search?fields=*all&maxResults=" + PAGE_SIZE + "&startAt=" + issues.size()
					+ "&jql=" + URLEncoder.encode(jql, StandardCharsets.UTF_8)), "the issue search");
			page.path("issues").forEach(issues::add);
			total = page.path("total").asInt();
			if (page.path("issues").isEmpty()) {
				break;
			}
		} while (issues.size() < total);
		return issues;
	}

	/** Sets the given fields (by field ID) of the issue with the given key to the given texts. */
	public void updateIssueFields(String issueKey, Map<String, String> valuesByFieldId) throws BugTrackerException {
		String body;
		try {
			body = MAPPER.writeValueAsString(Map.of("fields", valuesByFieldId));
		} catch (IOException e) {
			throw new BugTrackerException("Could not write the update of issue " + issueKey, e);
		}
		send(request("issue/" + URLEncoder.encode(issueKey, StandardCharsets.UTF_8))
				.header("Content-Type", "application/json").PUT(HttpRequest.BodyPublishers.ofString(body)),
				"the update of issue " + issueKey);
	}

	private HttpRequest.Builder request(String path) {
		return HttpRequest.newBuilder(URI.create(serverUrl + API_PATH + path)).header("Authorization", authorization)
				.header("Accept", "application/json");
	}

	private HttpRequest.Builder get(String path) {
		return request(path).GET();
	}

	/** Sends the request and returns the JSON it was answered with (missing for an empty answer). */
	private JsonNode send(HttpRequest.Builder request, String what) throws BugTrackerException {
		HttpResponse<String> response;
		try {
			response = httpClient.send(request.build(), HttpResponse.BodyHandlers.ofString());
		} catch (IOException e) {
			throw new BugTrackerException("Could not connect to Jira at " + serverUrl + ": " + e.getMessage(), e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new BugTrackerException("Interrupted while requesting " + what + " of " + serverUrl, e);
		}
		if (response.statusCode() / 100 != 2) {
			throw new BugTrackerException(
					"Jira at " + serverUrl + " answered " + what + " with status " + response.statusCode());
		}
		if (response.body().isEmpty()) {
			return MAPPER.missingNode();
		}
		try {
			return MAPPER.readTree(response.body());
		} catch (IOException e) {
			throw new BugTrackerException("Jira at " + serverUrl + " answered " + what + " with invalid JSON", e);
		}
	}
}
