package com.melnevo.index.requirements_tracing.tools.polarion.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnevo.index.issues.model.ExternalToolIssueCustomField;
import com.melnevo.index.requirements_tracing.tools.polarion.client.exception.PolarionServerException;
import com.melnevo.index.requirements_tracing.tools.polarion.client.exception.PolarionSessionException;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionWorkItemLinkRole;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionWorkItemType;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * Client of the REST API of a Polarion server (resources in the JSON:API form), authenticated with an access token.
 */
public class PolarionClient {

	/** Path of the projects below the server URL. */
	private static final String PROJECTS_PATH = "/rest/v1/projects/";

	/** Number of work items asked for per request. */
	private static final int PAGE_SIZE = 100;

	private static final ObjectMapper MAPPER = new ObjectMapper();

	/** The URL of the server, without trailing slash. */
	private final String serverUrl;

	/** The access token. */
	private final String token;

	private final HttpClient httpClient = HttpClient.newHttpClient();

	/** Constructor. */
	public PolarionClient(String serverUrl, String token) {
		this.serverUrl = StringUtils.stripSuffix(serverUrl, "/");
		this.token = token;
	}

	/** Returns the URL of the server, without trailing slash. */
	public String getServerUrl() {
		return serverUrl;
	}

	/** Checks that the project exists and may be read. */
	public void checkProject(String projectId)
			throws PolarionSessionException, PolarionServerException, InterruptedException {
		get(projectId, "");
	}

	/** Returns the work item types of the project. */
	public List<PolarionWorkItemType> getWorkItemTypes(String projectId)
			throws PolarionSessionException, PolarionServerException, InterruptedException {
		List<PolarionWorkItemType> types = new ArrayList<>();
		for (JsonNode option : getEnumerationOptions(projectId, "workitem-type")) {
			types.add(new PolarionWorkItemType(option.path("id").asText(), option.path("name").asText()));
		}
		return types;
	}

	/** Returns the work item link roles of the project. */
	public List<PolarionWorkItemLinkRole> getWorkItemLinkRoles(String projectId)
			throws PolarionSessionException, PolarionServerException, InterruptedException {
		List<PolarionWorkItemLinkRole> linkRoles = new ArrayList<>();
		for (JsonNode option : getEnumerationOptions(projectId, "workitem-link-role")) {
			linkRoles.add(new PolarionWorkItemLinkRole(option.path("id").asText(), option.path("name").asText(),
					option.path("oppositeName").asText()));
		}
		return linkRoles;
	}

	/** Returns the options of the enumeration of the project with the given name. */
	private JsonNode getEnumerationOptions(String projectId, String enumeration)
			throws PolarionSessionException, PolarionServerException, InterruptedException {
		return get(projectId, "/enumerations/~/" + enumeration + "/~").path("data").path("attributes").path("options");
	}

	/** Returns the custom fields of the work items of the project. */
	public List<ExternalToolIssueCustomField> getCustomFields(String projectId)
			throws PolarionSessionException, PolarionServerException, InterruptedException {
		List<ExternalToolIssueCustomField> customFields = new ArrayList<>();
		for (JsonNode field : get(projectId, "/customfields/workitems/~").path("data").path("attributes")
				.path("fields")) {
			customFields.add(new ExternalToolIssueCustomField(field.path("id").asText(), field.path("name").asText()));
		}
		return customFields;
	}

	/**
	 * Returns the work items of the project as the server describes them: resources with their attributes and their
	 * relationships (author, assignee, linked work items).
	 */
	public List<JsonNode> getWorkItems(String projectId)
			throws PolarionSessionException, PolarionServerException, InterruptedException {
		List<JsonNode> workItems = new ArrayList<>();
		JsonNode page;
		int pageNumber = 1;
		do {
			page = get(projectId, "/workitems?" + URLEncoder.encode("fields[workitems]", StandardCharsets.UTF_8)
					+ "=@all&" + URLEncoder.encode("page[size]", StandardCharsets.UTF_8) + "=" + PAGE_SIZE + "&"
					+ URLEncoder.encode("page[number]", StandardCharsets.UTF_8) + "=" + pageNumber++);
			page.path("data").forEach(workItems::add);
		} while (page.path("links").hasNonNull("next") && !page.path("data").isEmpty());
		return workItems;
	}

	/** Requests the path below the project and returns the JSON of the answer. */
	private JsonNode get(String projectId, String path)
			throws PolarionSessionException, PolarionServerException, InterruptedException {
		HttpRequest request = HttpRequest
				.newBuilder(URI.create(serverUrl + PROJECTS_PATH + URLEncoder.encode(projectId, StandardCharsets.UTF_8)
						+ path))
				.header("Authorization", "Bearer " + token).header("Accept", "application/json").GET().build();
		HttpResponse<String> response;
		try {
			response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
		} catch (IOException e) {
			throw new PolarionServerException("Polarion server not reachable at " + serverUrl + ": " + e.getMessage(), e);
		}
		if (response.statusCode() == 401 || response.statusCode() == 403) {
			throw new PolarionSessionException("Polarion at " + serverUrl + " refused the access token");
		}
		if (response.statusCode() != 200) {
			throw new PolarionServerException("Polarion at " + serverUrl + " answered project " + projectId + path
					+ " with status " + response.statusCode());
		}
		try {
			return MAPPER.readTree(response.body());
		} catch (IOException e) {
			throw new PolarionServerException("Polarion at " + serverUrl + " answered with invalid JSON", e);
		}
	}
}
