package com.melnevo.index.repository.git.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.GZIPInputStream;

import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.transport.PacketLineOut;
import org.eclipse.jgit.transport.RefAdvertiser;
import org.eclipse.jgit.transport.UploadPack;

/**
 * Stand-in, not a real server of a Git hosting platform (GitHub, GitLab, Bitbucket, Azure DevOps, SCM-Manager,
 * Gerrit): those servers are not rebuilt here. This small HTTP server on this machine serves, from a folder:
 * <ul>
 * <li>the REST calls of the platforms' clients: a GET of a path answers the file <code>&lt;path&gt;.json</code> of
 * the folder (the path URL-decoded, a trailing slash dropped, the query ignored), or 404;</li>
 * <li>Git repositories for cloning and fetching (Git's smart HTTP protocol): the repository of a URL path
 * <code>[a/]&lt;name&gt;[.git]</code> is the folder <code>git/&lt;name&gt;</code> (bare or with a work tree);</li>
 * <li>what the clients send: the body of a POST or PUT to a path is appended to the file
 * <code>received/&lt;path&gt;.json</code> of the folder, one line each, and a GET of <code>_received/&lt;path&gt;</code>
 * answers those lines.</li>
 * </ul>
 * Start: <code>GitPlatformStandIn &lt;port&gt; &lt;folder&gt;</code>.
 */
public class GitPlatformStandIn implements AutoCloseable {

	/** The HTTP server. */
	private final HttpServer server;

	/** The folder served from. */
	private final File folder;

	/** Starts the stand-in on the port (0 for a free one) of the loopback address, serving the folder. */
	public GitPlatformStandIn(int port, File folder) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			try (exchange) {
				handle(exchange);
			} catch (IOException | RuntimeException e) {
				exchange.sendResponseHeaders(500, -1);
			}
		});
		server.start();
	}

	/** Starts the stand-in: arguments port and folder. */
	public static void main(String[] args) throws IOException {
		new GitPlatformStandIn(Integer.parseInt(args[0]), new File(args[1]));
	}

	/** Returns the URL of the stand-in (ending in a slash). */
	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring(1);
		String query = exchange.getRequestURI().getQuery();
		if (path.endsWith("/info/refs") && "service=git-upload-pack".equals(query)) {
			serveGit(exchange, path.substring(0, path.length() - "/info/refs".length()), true);
		} else if (path.endsWith("/git-upload-pack")) {
			serveGit(exchange, path.substring(0, path.length() - "/git-upload-pack".length()), false);
		} else if ("POST".equals(exchange.getRequestMethod()) || "PUT".equals(exchange.getRequestMethod())) {
			File received = new File(folder, "received/" + stripSlash(path) + ".json");
			received.getParentFile().mkdirs();
			byte[] body = exchange.getRequestBody().readAllBytes();
			Files.writeString(received.toPath(), new String(body, StandardCharsets.UTF_8).replace("\n", " ") + "\n",
					StandardCharsets.UTF_8, java.nio.file.StandardOpenOption.CREATE,
					java.nio.file.StandardOpenOption.APPEND);
			respond(exchange, 200, "application/json", body.length == 0 ? "{}".getBytes() : body);
		} else if (path.startsWith("_received/")) {
			respondWithFile(exchange, new File(folder, "received/" + stripSlash(path.substring(10)) + ".json"), "text/plain");
		} else {
			respondWithFile(exchange, new File(folder, stripSlash(path) + ".json"), "application/json");
		}
	}

	private static String stripSlash(String path) {
		return path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
	}

	private static void respondWithFile(HttpExchange exchange, File file, String contentType) throws IOException {
		if (!file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
			return;
		}
		respond(exchange, 200, contentType, Files.readAllBytes(file.toPath()));
	}

	private static void respond(HttpExchange exchange, int status, String contentType, byte[] body)
			throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
	}

	/** Answers the ref advertisement or the upload-pack request of Git's smart HTTP protocol. */
	private void serveGit(HttpExchange exchange, String repositoryPath, boolean advertisement) throws IOException {
		String name = repositoryPath.startsWith("a/") ? repositoryPath.substring(2) : repositoryPath;
		File directory = new File(folder, "git/" + (name.endsWith(".git") ? name.substring(0, name.length() - 4) : name));
		if (!directory.isDirectory()) {
			exchange.sendResponseHeaders(404, -1);
			return;
		}
		try (Repository repository = new FileRepositoryBuilder().findGitDir(directory).setMustExist(true).build()) {
			UploadPack uploadPack = new UploadPack(repository);
			uploadPack.setBiDirectionalPipe(false);
			exchange.getResponseHeaders().set("Content-Type", advertisement
					? "application/x-git-upload-pack-advertisement" : "application/x-git-upload-pack-result");
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			if (advertisement) {
				PacketLineOut packetLineOut = new PacketLineOut(out);
				packetLineOut.writeString("# service=git-upload-pack\n");
				packetLineOut.end();
				uploadPack.sendAdvertisedRefs(new RefAdvertiser.PacketLineOutRefAdvertiser(packetLineOut));
			} else {
				InputStream in = exchange.getRequestBody();
				if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
					in = new GZIPInputStream(in);
				}
				uploadPack.upload(in, out, null);
			}
		}
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
