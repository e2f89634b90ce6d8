package com.melnevo.index.trackers.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in, not a real Jira or Polarion server: those servers are not rebuilt here. This small HTTP server on this
 * machine answers the REST calls that the program's Jira client ({@code /jira/rest/api/2/...}) and Polarion client
 * ({@code /polarion/rest/v1/projects/...}) make, from a folder of JSON files, and keeps the issue updates it receives
 * in those files, so that they can be read back. The folder holds:
 *
 * <pre>
 * accounts.json                         optional {"user": "password or access token", ...}; without it, any is taken
 * jira/projects.json                    [{"key": "TS", "name": "Test"}, ...]
 * jira/fields.json                      [{"id": "customfield_10100", "name": "Findings", "custom": true}, ...]
 * jira/issues/KEY.json                  an issue as Jira describes it: {"key": "TS-1", "fields": {"summary": ...,
 *                                       "updated": "2024-01-31T12:00:00.000+0000", ...}}
 * polarion/PROJECT/types.json           [{"id": "requirement", "name": "Requirement"}, ...]
 * polarion/PROJECT/link-roles.json      [{"id": "verifies", "name": "verifies", "oppositeName": "is verified by"}, ...]
 * polarion/PROJECT/custom-fields.json   [{"id": "asil", "name": "ASIL"}, ...]
 * polarion/PROJECT/workitems/ID.json    a work item resource: {"type": "workitems", "id": "PROJECT/ID",
 *                                       "attributes": {...}, "relationships": {"linkedWorkItems": {"data": [...]}}}
 * </pre>
 *
 * The Jira search takes the JQL the client sends: <code>project in ("A", ...) AND updated &gt;= "yyyy/MM/dd HH:mm"
 * ORDER BY updated ASC</code> (times in UTC). An issue update (PUT of <code>{"fields": {...}}</code>) is written into
 * the issue's file, with its update time set to now.
 */
public class TrackerServerStandIn implements AutoCloseable {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	/** Format of Jira's times. */
	private static final DateTimeFormatter JIRA_TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

	/** Format of the times in JQL. */
	private static final DateTimeFormatter JQL_TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm");

	private static final Pattern JQL_PROJECTS = Pattern.compile("project in \\(([^)]*)\\)");

	private static final Pattern JQL_UPDATED = Pattern.compile("updated >= \"([^\"]+)\"");

	/** The folder served. */
	private final File folder;

	/** The HTTP server. */
	private final HttpServer server;

	/** Starts the stand-in on the given port of this machine (0 for a free one), serving the folder. */
	public TrackerServerStandIn(int port, File folder) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/jira/rest/api/2/", exchange -> handle(exchange, this::jira));
		server.createContext("/polarion/rest/v1/projects/", exchange -> handle(exchange, this::polarion));
		server.start();
	}

	/** Starts the stand-in: arguments are the port and the folder. */
	public static void main(String[] args) throws IOException {
		TrackerServerStandIn standIn = new TrackerServerStandIn(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Jira at " + standIn.url("jira") + ", Polarion at " + standIn.url("polarion") + ", serving "
				+ new File(args[1]).getAbsolutePath());
	}

	/** Returns the URL of the given path (e.g. "jira") of the stand-in. */
	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
	}

	@Override
	public void close() {
		server.stop(0);
	}

	/** Answers a request, if its credentials are known, through the handler. */
	private void handle(HttpExchange exchange, Handler handler) throws IOException {
		try (exchange) {
			if (!isAuthorized(exchange.getRequestHeaders().getFirst("Authorization"))) {
				exchange.sendResponseHeaders(401, -1);
				return;
			}
			String path = exchange.getRequestURI().getPath().substring(exchange.getHttpContext().getPath().length());
			JsonNode answer = handler.answer(exchange, path.split("/"));
			if (answer == null) {
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			if (answer.isMissingNode()) {
				exchange.sendResponseHeaders(204, -1);
				return;
			}
			byte[] body = MAPPER.writeValueAsBytes(answer);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		} catch (RuntimeException e) {
			exchange.sendResponseHeaders(500, -1);
		}
	}

	/** Returns whether the basic credentials or the bearer token are those of an account (any without accounts). */
	private boolean isAuthorized(String authorization) throws IOException {
		File accountsFile = new File(folder, "accounts.json");
		if (!accountsFile.exists()) {
			return true;
		}
		if (authorization == null) {
			return false;
		}
		JsonNode accounts = MAPPER.readTree(accountsFile);
		if (authorization.startsWith("Bearer ")) {
			String token = authorization.substring("Bearer ".length());
			for (JsonNode password : accounts) {
				if (password.asText().equals(token)) {
					return true;
				}
			}
			return false;
		}
		String[] user = new String(Base64.getDecoder().decode(authorization.substring("Basic ".length())),
				StandardCharsets.UTF_8).split(":", 2);
		return user.length == 2 && accounts.path(user[0]).asText("\u0000").equals(user[1]);
	}

	/** Answers a call of the Jira REST API. */
	private JsonNode jira(HttpExchange exchange, String[] path) throws IOException {
		File jira = new File(folder, "jira");
		switch (path[0]) {
		case "project":
			return read(new File(jira, "projects.json"));
		case "field":
			return read(new File(jira, "fields.json"));
		case "search":
			return search(new File(jira, "issues"), parseQuery(exchange.getRequestURI().getRawQuery()));
		case "issue":
			File file = new File(jira, "issues/" + path[1] + ".json");
			if (!file.exists() || !"PUT".equals(exchange.getRequestMethod())) {
				return read(file);
			}
			ObjectNode issue = (ObjectNode) MAPPER.readTree(file);
			ObjectNode fields = issue.withObjectProperty("fields");
			fields.setAll((ObjectNode) MAPPER.readTree(exchange.getRequestBody()).path("fields"));
			fields.put("updated", JIRA_TIME_FORMAT.format(OffsetDateTime.now(ZoneOffset.UTC)));
			MAPPER.writeValue(file, issue);
			return MAPPER.missingNode();
		default:
			return null;
		}
	}

	/** Answers a Jira search: the issues of the projects updated since the time, least recently updated first. */
	private static JsonNode search(File issueFolder, Map<String, String> parameters) throws IOException {
		String jql = parameters.getOrDefault("jql", "");
		List<String> projects = new ArrayList<>();
		Matcher projectMatcher = JQL_PROJECTS.matcher(jql);
		if (projectMatcher.find()) {
			for (String key : projectMatcher.group(1).split(",")) {
				projects.add(key.replace("\"", "").trim());
			}
		}
		Matcher updatedMatcher = JQL_UPDATED.matcher(jql);
		long updatedSince = updatedMatcher.find() ? LocalDateTime.parse(updatedMatcher.group(1), JQL_TIME_FORMAT)
				.toInstant(ZoneOffset.UTC).toEpochMilli() : 0;
		List<JsonNode> issues = new ArrayList<>();
		File[] files = issueFolder.listFiles((directory, name) -> name.endsWith(".json"));
		for (File file : files == null ? new File[0] : files) {
			JsonNode issue = MAPPER.readTree(file);
			String key = issue.path("key").asText();
			if (projects.contains(key.substring(0, key.lastIndexOf('-'))) && updated(issue) >= updatedSince) {
				issues.add(issue);
			}
		}
		issues.sort(Comparator.comparingLong(TrackerServerStandIn::updated));
		int startAt = Integer.parseInt(parameters.getOrDefault("startAt", "0"));
		int maxResults = Integer.parseInt(parameters.getOrDefault("maxResults", "50"));
		ObjectNode result = MAPPER.createObjectNode().put("startAt", startAt).put("maxResults", maxResults)
				.put("total", issues.size());
		result.putArray("issues").addAll(issues.subList(Math.min(startAt, issues.size()),
				Math.min(startAt + maxResults, issues.size())));
		return result;
	}

	/** Returns the update time of a Jira issue. */
	private static long updated(JsonNode issue) {
		return OffsetDateTime.parse(issue.path("fields").path("updated").asText(), JIRA_TIME_FORMAT).toInstant()
				.toEpochMilli();
	}

	/** Answers a call of the Polarion REST API below the projects. */
	private JsonNode polarion(HttpExchange exchange, String[] path) throws IOException {
		File project = new File(folder, "polarion/" + path[0]);
		if (!project.isDirectory()) {
			return null;
		}
		ObjectNode result = MAPPER.createObjectNode();
		String resource = String.join("/", path).substring(path[0].length());
		switch (resource) {
		case "":
			result.putObject("data").put("type", "projects").put("id", path[0]);
			return result;
		case "/workitems":
			return workItems(new File(project, "workitems"), parseQuery(exchange.getRequestURI().getRawQuery()));
		case "/enumerations/~/workitem-type/~":
			result.putObject("data").putObject("attributes").set("options", read(new File(project, "types.json")));
			return result;
		case "/enumerations/~/workitem-link-role/~":
			result.putObject("data").putObject("attributes").set("options", read(new File(project, "link-roles.json")));
			return result;
		case "/customfields/workitems/~":
			result.putObject("data").putObject("attributes").set("fields", read(new File(project, "custom-fields.json")));
			return result;
		default:
			return null;
		}
	}

	/** Answers a page of the work items of a Polarion project, ordered by ID. */
	private static JsonNode workItems(File workItemFolder, Map<String, String> parameters) throws IOException {
		File[] files = workItemFolder.listFiles((directory, name) -> name.endsWith(".json"));
		List<File> sorted = new ArrayList<>(List.of(files == null ? new File[0] : files));
		sorted.sort(null);
		int size = Integer.parseInt(parameters.getOrDefault("page[size]", "100"));
		int number = Integer.parseInt(parameters.getOrDefault("page[number]", "1"));
		ObjectNode result = MAPPER.createObjectNode();
		ArrayNode data = result.putArray("data");
		for (File file : sorted.subList(Math.min((number - 1) * size, sorted.size()),
				Math.min(number * size, sorted.size()))) {
			data.add(MAPPER.readTree(file));
		}
		if (number * size < sorted.size()) {
			result.putObject("links").put("next", "workitems?page%5Bsize%5D=" + size + "&page%5Bnumber%5D=" + (number + 1));
		}
		return result;
	}

	/** Returns the content of the JSON file, <code>null</code> if there is none. */
	private static JsonNode read(File file) throws IOException {
		return file.exists() ? MAPPER.readTree(file) : null;
	}

	/** Returns the parameters of a raw query. */
	private static Map<String, String> parseQuery(String rawQuery) {
		Map<String, String> parameters = new HashMap<>();
		if (rawQuery != null) {
			for (String parameter : rawQuery.split("&")) {
				String[] nameAndValue = parameter.split("=", 2);
				parameters.put(URLDecoder.decode(nameAndValue[0], StandardCharsets.UTF_8),
						nameAndValue.length > 1 ? URLDecoder.decode(nameAndValue[1], StandardCharsets.UTF_8) : "");
			}
		}
		return parameters;
	}

	/** Answers the request to the path (split at its slashes) below the context. */
	@FunctionalInterface
	private interface Handler {

		/** Returns the JSON answer, <code>null</code> for "not found", a missing node for "no content". */
		JsonNode answer(HttpExchange exchange, String[] path) throws IOException;
	}
}
