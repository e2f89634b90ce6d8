package com.melnevo.index.issues.jira.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnevo.index.issues.BugTrackerException;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.solmerio.lib.commons.string.StringUtils;

/** Client of the REST API of a Jira server. */
public class JiraClient {

	/** Path of the project list below the server URL. */
	private static final String PROJECTS_PATH = "/rest/api/2/project";

	/**
	 * Returns the names of the projects of the Jira server that the user may access, by project key. Only the
	 * projects with the given keys are returned, all projects if none are given.
	 */
	public static Map<String, String> getProjectNamesByKey(String serverUrl, String username, String password,
			List<String> projectKeys) throws BugTrackerException {
		String credentials = Base64.getEncoder()
				.encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
		HttpRequest request = HttpRequest.newBuilder(URI.create(StringUtils.stripSuffix(serverUrl, "/") + PROJECTS_PATH))
				.header("Authorization", "Basic " + credentials).header("Accept", "application/json").GET().build();
		HttpResponse<String> response;
		try {
			response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
		} catch (IOException e) {
			throw new BugTrackerException("Could not connect to Jira at " + serverUrl + ": " + e.getMessage(), e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new BugTrackerException("Interrupted while reading the projects of " + serverUrl, e);
		}
		if (response.statusCode() != 200) {
			throw new BugTrackerException(
					"Jira at " + serverUrl + " answered the project list with status " + response.statusCode());
		}
		Map<String, String> projectNamesByKey = new TreeMap<>();
		try {
			for (JsonNode project : new ObjectMapper().readTree(response.body())) {
				String key = project.path("key").asText();
				if (projectKeys.isEmpty() || projectKeys.contains(key)) {
					projectNamesByKey.put(key, project.path("name").asText());
				}
			}
		} catch (IOException e) {
			throw new BugTrackerException("Jira at " + serverUrl + " answered with an invalid project list", e);
		}
		return projectNamesByKey;
	}
}
