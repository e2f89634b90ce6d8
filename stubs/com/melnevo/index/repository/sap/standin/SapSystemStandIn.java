// Stand-in, not an SAP system: the SAP ABAP system behind the SAP connections is a host that is not rebuilt here.
package com.melnevo.index.repository.sap.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

/**
 * Stand-in of an SAP ABAP system: a small HTTP server on this machine that answers the calls of the program's SAP
 * layer ({@code POST /rfc/<function>} with the parameters as a JSON object) from a folder:
 * <ul>
 * <li>{@code system.properties}: {@code abap.version} and {@code connector.version} of the system;</li>
 * <li>{@code objects/<package>/<type>/<name>/<timestamp>.abap}: the versions of the ABAP object
 * {@code <package>/<type>/<name>.abap}, each named by the time it was saved (milliseconds since 1970);</li>
 * <li>{@code history-id.lock}: present while the history ID lock flag is set;</li>
 * <li>{@code executions/<user>.txt}: what the SAP user executes, one {@code <object path>:<method or line>} a
 * line, as the system traces it; a recording takes the lines written between its start and its stop;</li>
 * <li>{@code recordings/<user>/<recording>.json}: the recorded tests (name, result, duration, covered methods or
 * lines), written when a recording stops.</li>
 * </ul>
 */
public class SapSystemStandIn implements AutoCloseable {

	/** JSON reader and writer. */
	private static final ObjectMapper JSON = new ObjectMapper();

	/** The folder the system is served from. */
	private final File folder;

	/** The HTTP server. */
	private final HttpServer server;

	/** The running recordings by SAP user. */
	private final Map<String, Recording> recordings = new ConcurrentHashMap<>();

	/** Starts the stand-in on the given port (0 for a free one) of this machine, serving the folder. */
	public SapSystemStandIn(int port, File folder) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/rfc/", this::handle);
		server.start();
	}

	/** Starts the stand-in: arguments are the port and the folder. */
	public static void main(String[] args) throws IOException {
		SapSystemStandIn standIn = new SapSystemStandIn(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("SAP system stand-in serving " + args[1] + " on 127.0.0.1:" + standIn.getPort());
	}

	/** Returns the port the stand-in listens on. */
	public int getPort() {
		return server.getAddress().getPort();
	}

	/** Answers a call of a function. */
	private void handle(HttpExchange exchange) throws IOException {
		String function = exchange.getRequestURI().getPath().substring("/rfc/".length());
		try {
			JsonNode parameters = JSON.readTree(exchange.getRequestBody().readAllBytes());
			Object answer = switch (function) {
			case "system-info" -> systemInfo();
			case "object-versions" -> Map.of("objects", objectVersions());
			case "object-source" -> Map.of("source", Files.readString(
					versionFile(parameters.path("path").asText(), parameters.path("version").asLong()).toPath()));
			case "history-lock" -> Map.of("subrc", historyLock(parameters.path("set").asBoolean()));
			case "coverage-start" -> Map.of("message", startRecording(parameters));
			case "coverage-stop" -> Map.of("message", stopRecording(parameters));
			case "coverage-result" -> JSON.readTree(recordingFile(parameters).toFile());
			default -> throw new FileNotFoundException("No function " + function);
			};
			send(exchange, 200, answer);
		} catch (FileNotFoundException | java.nio.file.NoSuchFileException e) {
			send(exchange, 404, Map.of("message", "Not found: " + e.getMessage()));
		} catch (IOException | RuntimeException e) {
			send(exchange, 500, Map.of("message", String.valueOf(e.getMessage())));
		}
	}

	/** Returns the versions of the system as its properties file gives them. */
	private Map<String, String> systemInfo() throws IOException {
		Properties properties = new Properties();
		File file = new File(folder, "system.properties");
		if (file.isFile()) {
			try (var reader = Files.newBufferedReader(file.toPath())) {
				properties.load(reader);
			}
		}
		return Map.of("abapVersion", properties.getProperty("abap.version", ""), "connectorVersion",
				properties.getProperty("connector.version", ""));
	}

	/** Returns the version timestamps of each object by its path. */
	private Map<String, TreeSet<Long>> objectVersions() throws IOException {
		Map<String, TreeSet<Long>> versions = new TreeMap<>();
		Path objects = new File(folder, "objects").toPath();
		if (!Files.isDirectory(objects)) {
			return versions;
		}
		try (Stream<Path> files = Files.walk(objects)) {
			for (Path file : files.filter(file -> file.getFileName().toString().matches("\\d+\\.abap")).toList()) {
				String path = objects.relativize(file.getParent()).toString().replace('\\', '/') + ".abap";
				String name = file.getFileName().toString();
				versions.computeIfAbsent(path, key -> new TreeSet<>())
						.add(Long.parseLong(name.substring(0, name.length() - ".abap".length())));
			}
		}
		return versions;
	}

	/** Returns the file of the version of the object. */
	private File versionFile(String path, long version) {
		return new File(new File(folder, "objects/" + path.substring(0, path.length() - ".abap".length())),
				version + ".abap");
	}

	/** Sets or clears the history ID lock flag; returns 4 if it was to be set but is set already, else 0. */
	private synchronized int historyLock(boolean set) throws IOException {
		File lock = new File(folder, "history-id.lock");
		if (!set) {
			Files.deleteIfExists(lock.toPath());
			return 0;
		}
		return lock.createNewFile() ? 0 : 4;
	}

	/** Starts the recording of the user at the current end of the user's executions. */
	private String startRecording(JsonNode parameters) throws IOException {
		String user = parameters.path("user").asText();
		if (recordings.containsKey(user)) {
			return "Error: a coverage recording of user " + user + " is already running.";
		}
		recordings.put(user, new Recording(executions(user).size(), texts(parameters.path("includedNamespaces")),
				texts(parameters.path("excludedNamespaces"))));
		return "Coverage recording of user " + user + " started.";
	}

	/**
	 * Stops the recording of the user and, unless it is discarded, keeps the recorded test: the executions traced
	 * since the start in the namespaces of the recording, with the test's name, result and duration.
	 */
	private String stopRecording(JsonNode parameters) throws IOException {
		String user = parameters.path("user").asText();
		Recording recording = recordings.remove(user);
		if (recording == null) {
			return "Error: no coverage recording of user " + user + " is running.";
		}
		if (parameters.path("discard").asBoolean()) {
			return "Coverage recording of user " + user + " stopped and discarded.";
		}
		List<String> executions = executions(user);
		List<String> covered = new ArrayList<>();
		for (String execution : executions.subList(Math.min(recording.start, executions.size()), executions.size())) {
			if (!execution.isBlank() && recording.isRecorded(execution.trim())) {
				covered.add(execution.trim());
			}
		}
		ObjectNode test = JSON.createObjectNode();
		test.put("testName", parameters.path("testName").asText());
		test.set("result", parameters.path("result"));
		test.put("durationMillis", parameters.path("durationMillis").asLong());
		test.set("covered", JSON.valueToTree(covered));
		test.put("log", "Recorded " + covered.size() + " executions of user " + user + ".");
		Path file = recordingFile(parameters);
		Files.createDirectories(file.getParent());
		JSON.writeValue(file.toFile(), test);
		return "Coverage recording of user " + user + " stopped: " + covered.size() + " executions recorded.";
	}

	/** Returns the file of the recording named by the parameters. */
	private Path recordingFile(JsonNode parameters) {
		return new File(folder, "recordings/" + parameters.path("user").asText() + "/"
				+ parameters.path("recordingId").asText().replaceAll("[^\\w.-]", "_") + ".json").toPath();
	}

	/** Returns the lines of the executions of the user. */
	private List<String> executions(String user) throws IOException {
		Path file = new File(folder, "executions/" + user + ".txt").toPath();
		if (!Files.isRegularFile(file)) {
			return List.of();
		}
		return Files.readAllLines(file);
	}

	/** Returns the texts of a JSON array. */
	private static List<String> texts(JsonNode array) {
		List<String> texts = new ArrayList<>();
		array.forEach(node -> texts.add(node.asText()));
		return texts;
	}

	/** Sends the answer as JSON. */
	private static void send(HttpExchange exchange, int status, Object answer) throws IOException {
		byte[] bytes = JSON.writeValueAsBytes(answer);
		exchange.getResponseHeaders().add("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream output = exchange.getResponseBody()) {
			output.write(bytes);
		}
	}

	/** Stops the stand-in. */
	@Override
	public void close() {
		server.stop(0);
	}

	/**
	 * A running recording: the number of the user's executions at its start and the namespaces it records (all if
	 * none is included), e.g. "Z*" or "/NS/".
	 */
	private record Recording(int start, List<String> includedNamespaces, List<String> excludedNamespaces) {

		/** Returns whether the execution lies in an object of the recorded namespaces. */
		private boolean isRecorded(String execution) {
			String object = execution.substring(0, Math.max(0, execution.lastIndexOf(':')));
			object = object.substring(object.lastIndexOf('/') + 1).replaceFirst("\\.abap$", "").replace('!', '/')
					.toUpperCase(Locale.ROOT);
			return (includedNamespaces.isEmpty() || matchesAny(object, includedNamespaces))
					&& !matchesAny(object, excludedNamespaces);
		}

		/** Returns whether the object name starts with one of the namespaces (without their trailing "*"). */
		private static boolean matchesAny(String object, List<String> namespaces) {
			return namespaces.stream().anyMatch(namespace -> object
					.startsWith(namespace.replace("*", "").toUpperCase(Locale.ROOT)));
		}
	}
}
