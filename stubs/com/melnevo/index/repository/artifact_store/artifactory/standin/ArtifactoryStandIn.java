package com.melnevo.index.repository.artifact_store.artifactory.standin;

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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.stream.Stream;

/**
 * Stand-in, not a real Artifactory server: the repository manager is not rebuilt here. This small HTTP server on this
 * machine serves the repositories of a folder (each subfolder is a repository) as much of Artifactory's REST API as
 * the Artifactory connector asks for: the file list of a folder ({@code GET /api/storage/<repository>/<folder>?list}),
 * with each file's size, last modification and SHA-1 checksum, and the download of a file
 * ({@code GET /<repository>/<path>}). An optional file {@code accounts.json} in the folder,
 * {@code {"user": "password", ...}}, limits the calls to those accounts (HTTP basic authentication); without it, any
 * call is answered. Start: {@code ArtifactoryStandIn <port> <folder>}; the URI of the connector's account is then
 * {@code http://127.0.0.1:<port>}.
 */
public class ArtifactoryStandIn implements AutoCloseable {

	/** The prefix of the paths of the storage API. */
	private static final String STORAGE_API = "/api/storage/";

	/** The folder holding the repositories. */
	private final Path root;

	/** The HTTP server. */
	private final HttpServer server;

	/** Starts the stand-in on the given port of this machine (0: a free one), serving the repositories in the folder. */
	public ArtifactoryStandIn(int port, File folder) throws IOException {
		root = folder.toPath().toAbsolutePath().normalize();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Starts the stand-in: the arguments are the port and the folder holding the repositories. */
	public static void main(String[] args) throws IOException {
		ArtifactoryStandIn standIn = new ArtifactoryStandIn(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Artifactory stand-in serving " + standIn.root + " at " + standIn.getUrl());
	}

	/** Returns the URL of the stand-in, the URI of the connector's account. */
	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** Answers a request with known credentials: a file list of the storage API or the download of a file. */
	private void handle(HttpExchange exchange) throws IOException {
		if (!isAuthorized(exchange.getRequestHeaders().getFirst("Authorization"))) {
			send(exchange, 401, "{\"errors\":[{\"status\":401,\"message\":\"Bad credentials\"}]}".getBytes());
			return;
		}
		String path = exchange.getRequestURI().getPath();
		boolean list = path.startsWith(STORAGE_API);
		Path file = root.resolve(path.substring(list ? STORAGE_API.length() : 1)).normalize();
		if (!"GET".equals(exchange.getRequestMethod()) || !file.startsWith(root)
				|| (list ? !Files.isDirectory(file) : !Files.isRegularFile(file))) {
			send(exchange, 404, "{\"errors\":[{\"status\":404,\"message\":\"Not found\"}]}".getBytes());
			return;
		}
		send(exchange, 200, list ? listFiles(file) : Files.readAllBytes(file));
	}

	/** Returns whether the basic credentials are those of an account of {@code accounts.json} (any without it). */
	private boolean isAuthorized(String authorization) throws IOException {
		Path accounts = root.resolve("accounts.json");
		if (!Files.exists(accounts)) {
			return true;
		}
		if (authorization == null || !authorization.startsWith("Basic ")) {
			return false;
		}
		String[] user = new String(Base64.getDecoder().decode(authorization.substring("Basic ".length())),
				StandardCharsets.UTF_8).split(":", 2);
		return user.length == 2 && new ObjectMapper().readTree(accounts.toFile()).path(user[0]).asText("\u0000")
				.equals(user[1]);
	}

	/** Returns the file list of the folder with its subfolders, as the storage API answers it. */
	private static byte[] listFiles(Path folder) throws IOException {
		ObjectMapper mapper = new ObjectMapper();
		ObjectNode listing = mapper.createObjectNode();
		ArrayNode files = listing.putArray("files");
		List<Path> paths;
		try (Stream<Path> walk = Files.walk(folder)) {
			paths = walk.filter(Files::isRegularFile).sorted().toList();
		}
		for (Path path : paths) {
			ObjectNode file = files.addObject();
			file.put("uri", "/" + folder.relativize(path).toString().replace('\\', '/'));
			file.put("size", Files.size(path));
			file.put("lastModified", Instant.ofEpochMilli(Files.getLastModifiedTime(path).toMillis()).toString());
			file.put("folder", false);
			file.put("sha1", sha1(Files.readAllBytes(path)));
		}
		return mapper.writeValueAsBytes(listing);
	}

	/** Returns the SHA-1 checksum of the content in hexadecimal. */
	private static String sha1(byte[] content) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(content));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Sends the answer with the given status. */
	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** Stops the stand-in. */
	@Override
	public void close() {
		server.stop(0);
	}
}
