package org.solmerio.engine.service;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.File;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;
import java.util.Base64;
import java.util.EnumSet;
import java.util.UUID;
import java.util.function.LongSupplier;

import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.run.scheduling.PeriodicSchedulingData;
import org.solmerio.engine.index.run.worker.WorkerClusterStatus;
import org.solmerio.engine.index.run.worker.WorkerIndex;
import org.solmerio.engine.index.run.worker.WorkerThread;

/**
 * Test helper: the server started by {@link ServerMain} on a data folder and a free port, with requests made as the
 * initial administrator (basic authentication with the administrator's access key).
 * <p>
 * The worker cluster of the server waits for a licence, which no test has. {@link #runWorkerJobs()} runs the jobs
 * that are due, as a worker thread does once the licence check passed: the test begins behind that check.
 */
public class TestServer implements AutoCloseable {

	/** The branching configuration of the projects the tests create: all branches, from one year ago. */
	private static final String ALL_BRANCHES = "\"branchingConfiguration\":{\"branchConfigurations\":["
			+ "{\"branchNamePattern\":\".*\",\"startDate\":\"1 year\"}]}";

	private final HttpClient client = HttpClient.newHttpClient();

	private final File settings;

	private final int port;

	private ServerMain server;

	private String authorization;

	private TestServer(File directory) throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		settings = new File(directory, "server.properties");
		Files.writeString(settings.toPath(), "server.port=" + port + "\ndatabase.type=TSDB\ndatabase.directory="
				+ new File(directory, "storage").getAbsolutePath().replace('\\', '/') + "\n");
		startServer();
	}

	/** Starts the server on the given (empty) folder. */
	public static TestServer start(File directory) throws Exception {
		return new TestServer(directory);
	}

	/**
	 * Starts the server on the sub-folder "server" of the given folder, with the file written into the sub-folder
	 * "sources", which is opened to file system connectors.
	 */
	public static TestServer startWithSourceFile(File directory, String fileName, String text) throws Exception {
		File sources = new File(directory, "sources");
		sources.mkdirs();
		Files.writeString(new File(sources, fileName).toPath(), text);
		File data = new File(directory, "server");
		data.mkdirs();
		TestServer server = start(data);
		server.openFolder(sources);
		return server;
	}

	private void startServer() throws Exception {
		server = ServerMain.start(settings);
		HttpResponse<String> key = client.send(
				HttpRequest.newBuilder(uri("api/auth/login/access-key")).header("Content-Type", "application/json")
						.POST(HttpRequest.BodyPublishers.ofString("{\"username\":\"admin\",\"password\":\"admin\"}"))
						.build(),
				HttpResponse.BodyHandlers.ofString());
		authorization = "Basic " + Base64.getEncoder()
				.encodeToString(("admin:" + key.body().replace("\"", "")).getBytes(StandardCharsets.UTF_8));
	}

	/** Stops the server and starts it again on the same data folder. */
	public void restart() throws Exception {
		server.stop();
		startServer();
	}

	/** Returns the running server. */
	public ServerMain getServer() {
		return server;
	}

	/** Returns the URI of the given path (relative to the server's root). */
	public URI uri(String path) {
		return URI.create("http://127.0.0.1:" + port + "/" + path);
	}

	/** Returns a request to the given path, authenticated as the administrator, that accepts JSON. */
	public HttpRequest.Builder request(String path) {
		return HttpRequest.newBuilder(uri(path)).header("Authorization", authorization).header("Accept",
				"application/json");
	}

	/** Sends the request and returns the response with its body as text. */
	public HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
		return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	/** GET as the administrator. */
	public HttpResponse<String> get(String path) throws Exception {
		return send(request(path).GET());
	}

	/** DELETE as the administrator. */
	public HttpResponse<String> delete(String path) throws Exception {
		return send(request(path).DELETE());
	}

	/** POST of JSON as the administrator. */
	public HttpResponse<String> post(String path, String json) throws Exception {
		return send(request(path).header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(json)));
	}

	/** PUT of JSON as the administrator. */
	public HttpResponse<String> put(String path, String json) throws Exception {
		return send(request(path).header("Content-Type", "application/json")
				.PUT(HttpRequest.BodyPublishers.ofString(json)));
	}

	/** POST of one file as multipart/form-data in the given form field, as the administrator. */
	public HttpResponse<String> postFile(String path, String field, String fileName, byte[] content)
			throws Exception {
		String boundary = UUID.randomUUID().toString();
		byte[] head = ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field + "\"; filename=\""
				+ fileName + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8);
		byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
		byte[] body = new byte[head.length + content.length + tail.length];
		System.arraycopy(head, 0, body, 0, head.length);
		System.arraycopy(content, 0, body, head.length, content.length);
		System.arraycopy(tail, 0, body, head.length + content.length, tail.length);
		return send(request(path).header("Content-Type", "multipart/form-data; boundary=" + boundary)
				.POST(HttpRequest.BodyPublishers.ofByteArray(body)));
	}

	/** Reloads the licence, which creates the default analysis profiles. */
	public HttpResponse<String> createDefaultProfiles() throws Exception {
		return get("api/license-info?reload=true");
	}

	/** Stores the analysis profile "Java": the Java language, no analysis tools. */
	public void setJavaProfile() throws Exception {
		server.getIndexLayer().openAnalysisProfileIndex().setProfile(
				new AnalysisProfile("Java", EnumSet.of(ELanguage.JAVA), EnumSet.noneOf(EAnalysisTool.class)));
	}

	/**
	 * Stores the external metric "Ext Size" (ID ext-size, numbers summed up, in the analysis group "External") and
	 * creates the analysis profile of the given name, for Java, that switches it on; returns the answer to the latter.
	 */
	public HttpResponse<String> createExternalMetricProfile(String profile) throws Exception {
		post("api/external-metrics", "[{\"metricId\":\"ext-size\",\"metricDirectoryEntry\":{\"name\":\"Ext Size\","
				+ "\"description\":\"Size\",\"aggregation\":\"SUM\",\"valueType\":\"NUMERIC\",\"properties\":[]},"
				+ "\"analysisGroup\":\"External\"}]");
		return post("api/analysis-profiles", "{\"name\":\"" + profile + "\",\"languages\":[\"JAVA\"],\"tools\":"
				+ "[\"CUSTOM_METRICS\"],\"qualityIndicators\":[{\"name\":\"Custom External Metrics\",\"groups\":"
				+ "[{\"name\":\"External\",\"options\":{\"Ext Size\":\"true\"}}]}]}");
	}

	/** Opens the folder (with its subfolders) to file system connectors. */
	public HttpResponse<String> openFolder(File folder) throws Exception {
		return put("api/options/server/file-system-access",
				"{\"accessibleFilepaths\":\"" + json(folder.getAbsolutePath()) + "\"}");
	}

	/** Creates or updates the account (external credentials) with the URI, user name and password as the administrator. */
	public HttpResponse<String> addAccount(String name, String uri, String username, String password)
			throws Exception {
		return put("external-credentials/" + name, "{\"credentialsName\":\"" + name + "\",\"uri\":\"" + json(uri)
				+ "\",\"username\":\"" + username + "\",\"password\":\"" + password + "\",\"connectorTypeInfo\":\"\"}");
	}

	/** Creates a project without connectors, with the given analysis profile and all branches from one year ago. */
	public HttpResponse<String> createProject(String name, String publicId, String profile) throws Exception {
		return post("api/projects", "{\"name\":\"" + name + "\",\"publicIds\":[\"" + publicId + "\"],\"profile\":\""
				+ profile + "\",\"connectors\":[]," + ALL_BRANCHES + "}");
	}

	/**
	 * Creates a project whose name is also its public ID, with the given analysis profile, a File System connector on
	 * the folder with the given repository identifier (polling every second if asked) and all branches from one year
	 * ago.
	 */
	public HttpResponse<String> createFileSystemProject(String name, String profile, File folder, String repository,
			boolean pollEverySecond) throws Exception {
		return post("api/projects", "{\"name\":\"" + name + "\",\"publicIds\":[\"" + name + "\"],\"profile\":\""
				+ profile + "\",\"connectors\":[{\"type\":\"File System\",\"connectorIdentifierOptionName\":"
				+ "\"Repository identifier\",\"options\":{\"Input directory\":\"" + json(folder.getAbsolutePath())
				+ "\",\"Repository identifier\":\"" + repository + "\""
				+ (pollEverySecond ? ",\"Polling interval\":\"1\"" : "") + "}}]," + ALL_BRANCHES + "}");
	}

	/** Returns the text as the content of a JSON string. */
	public static String json(String text) {
		return text.replace("\\", "\\\\");
	}

	/** Writes the text to the file, last modified at the given time (seconds since the epoch). */
	public static void write(File file, String text, long seconds) throws Exception {
		Files.writeString(file.toPath(), text);
		Files.setLastModifiedTime(file.toPath(), FileTime.fromMillis(seconds * 1000));
	}

	/** Writes the file into the folder of the commit in the folder of a multi-version file system connector. */
	public static void writeVersion(File versions, String commit, String file, String content) throws Exception {
		File commitDirectory = new File(versions, commit);
		commitDirectory.mkdirs();
		Files.writeString(new File(commitDirectory, file).toPath(), content);
	}

	/**
	 * Runs the worker jobs that are due on the calling thread, as a worker does after its licence check: each round
	 * runs the worker's work (project discovery, scheduled jobs) and then the periodic scheduling of the current tick,
	 * once per tick (periodic triggers, jobs scheduled from outside, maintenance triggers due at that time), until a
	 * round finds no work (at most the given number of rounds).
	 */
	public void runWorkerJobs(int maxRounds) throws Exception {
		runWorkerJobs(maxRounds, () -> {
			long now = System.currentTimeMillis() / 1000;
			return now - now % PeriodicSchedulingData.TICK_INTERVAL_SECONDS;
		});
	}

	/**
	 * Runs the worker jobs after the next scheduling tick (every 10 s), which moves jobs scheduled from outside into
	 * the queue. The full minute's tick is skipped: the maintenance jobs it schedules would take up the rounds.
	 */
	public void runWorkerJobsAfterNextTick(int maxRounds) throws Exception {
		long wait = 10_200 - System.currentTimeMillis() % 10_000;
		if ((System.currentTimeMillis() + wait) % 60_000 < 10_000) {
			wait += 10_000;
		}
		Thread.sleep(wait);
		runWorkerJobs(maxRounds);
	}

	/**
	 * Runs the worker jobs as {@link #runWorkerJobs(int)}, with the periodic scheduling of the given time (seconds
	 * since the epoch) in each round.
	 */
	public void runWorkerJobs(int maxRounds, LongSupplier tick) throws Exception {
		WorkerIndex workerIndex = server.getIndexLayer().openGlobalIndex(WorkerIndex.class);
		// a name of its own: the worker's temp folder is named after it, and test classes run side by side
		WorkerThread worker = new WorkerThread("test-worker-" + ProcessHandle.current().pid(), new WorkerClusterStatus("test"),
				server.getConfiguration().toInstanceConfiguration(), server.getIndexLayer(), server.getLockProvider(),
				server.getWorkerCluster().getSchedulingData(), workerIndex.createJobAndDeltaIdGenerator(), () -> {
					// no other worker to wake up
				});
		Method performWork = WorkerThread.class.getDeclaredMethod("performWork");
		performWork.setAccessible(true);
		Method periodicScheduling = WorkerThread.class.getDeclaredMethod("runPeriodicJobScheduling", int.class);
		periodicScheduling.setAccessible(true);
		long lastTick = -1;
		for (int round = 0; round < maxRounds; round++) {
			boolean hadWork = (boolean) performWork.invoke(worker);
			// Each tick is scheduled once, as the worker does, after the project discovery of the first round.
			long currentTick = tick.getAsLong();
			if (currentTick != lastTick) {
				periodicScheduling.invoke(worker, (int) currentTick);
				lastTick = currentTick;
				hadWork = true;
			}
			if (!hadWork) {
				return;
			}
		}
	}

	/** A condition on the server's answers. */
	public interface Condition {

		/** Returns whether the condition holds. */
		boolean holds() throws Exception;
	}

	/** Runs the due worker jobs every second until the condition holds, for at most the given number of seconds. */
	public void runWorkerJobsUntil(Condition condition, int seconds) throws Exception {
		for (int second = 0; second < seconds && !condition.holds(); second++) {
			runWorkerJobs(20);
			Thread.sleep(1000);
		}
	}

	/** Stops the server. */
	@Override
	public void close() {
		server.stop();
	}
}
