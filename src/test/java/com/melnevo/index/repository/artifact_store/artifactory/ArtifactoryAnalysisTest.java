package com.melnevo.index.repository.artifact_store.artifactory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnevo.index.repository.artifact_store.artifactory.standin.ArtifactoryStandIn;

import java.io.File;
import java.io.OutputStream;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.util.Map;

import org.apache.commons.compress.archivers.ArchiveOutputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.service.TestServer;

/**
 * A project whose Artifactory connector reads the archives of a folder from the Artifactory stand-in through its
 * account, whose user the stand-in checks, analysed by the worker jobs behind the licence check: each archive is a
 * commit with the code it holds.
 */
class ArtifactoryAnalysisTest {

	/** The time of the first archive; the others follow an hour apart each. */
	private static final long FIRST_ARCHIVE_SECONDS = Instant.now().getEpochSecond() / 60 * 60 - 3 * 3600;

	@TempDir
	static File directory;

	private static ArtifactoryStandIn artifactory;

	private static TestServer server;

	@BeforeAll
	static void startServer() throws Exception {
		File folder = new File(directory, "artifactory/builds/app");
		folder.mkdirs();
		archive(new File(folder, "v1.zip"), 0, Map.of("A.java", "class A {\n}\n"));
		archive(new File(folder, "v2.tar.gz"), 1, Map.of("A.java", "class A {\n\tint a;\n}\n", "B.java", "class B {\n}\n"));
		archive(new File(folder, "nested/v3.tar.bz2"), 2, Map.of("B.java", "class B {\n\tint b;\n}\n"));
		Files.writeString(new File(folder, "notes.txt").toPath(), "no archive");
		Files.writeString(new File(directory, "artifactory/accounts.json").toPath(), "{\"builder\":\"secret\"}");
		artifactory = new ArtifactoryStandIn(0, new File(directory, "artifactory"));

		File data = new File(directory, "server");
		data.mkdirs();
		server = TestServer.start(data);
		server.createDefaultProfiles();
		assertEquals(200, server.addAccount("artifactory", artifactory.getUrl(), "builder", "secret").statusCode());
		HttpResponse<String> project = server.post("api/projects", "{\"name\":\"art\",\"publicIds\":[\"art\"],"
				+ "\"profile\":\"Java (default)\",\"connectors\":[{\"type\":\"Artifactory\","
				+ "\"connectorIdentifierOptionName\":\"Repository identifier\",\"options\":{\"Account\":\"artifactory\","
				+ "\"Repository\":\"builds/app\",\"Repository identifier\":\"art\"}}],"
				+ "\"branchingConfiguration\":{\"branchConfigurations\":[{\"branchNamePattern\":\".*\","
				+ "\"startDate\":\"1 year\"}]}}");
		assertEquals(201, project.statusCode(), project.body());
		// the connector polls the repository at the next periodic scheduling tick
		server.runWorkerJobsAfterNextTick(100);
	}

	@AfterAll
	static void stopServer() {
		server.close();
		artifactory.close();
	}

	/** Writes the archive of the files (contents by path), its format by its extension, modified the given hours late. */
	private static void archive(File file, int hour, Map<String, String> files) throws Exception {
		file.getParentFile().mkdirs();
		try (OutputStream out = Files.newOutputStream(file.toPath());
				ArchiveOutputStream<?> archive = file.getName().endsWith(".zip") ? new ZipArchiveOutputStream(out)
						: new TarArchiveOutputStream(file.getName().endsWith(".gz") ? new GzipCompressorOutputStream(out)
								: new BZip2CompressorOutputStream(out))) {
			for (Map.Entry<String, String> entry : files.entrySet()) {
				byte[] content = entry.getValue().getBytes(StandardCharsets.UTF_8);
				if (archive instanceof TarArchiveOutputStream tar) {
					TarArchiveEntry tarEntry = new TarArchiveEntry("./" + entry.getKey());
					tarEntry.setSize(content.length);
					tar.putArchiveEntry(tarEntry);
				} else {
					((ZipArchiveOutputStream) archive).putArchiveEntry(new ZipArchiveEntry(entry.getKey()));
				}
				archive.write(content);
				archive.closeArchiveEntry();
			}
		}
		Files.setLastModifiedTime(file.toPath(), FileTime.from(Instant.ofEpochSecond(FIRST_ARCHIVE_SECONDS + hour * 3600)));
	}

	/** Returns the text of the file in the project at the given commit ("HEAD" or a timestamp). */
	private static String text(String path, String commit) throws Exception {
		HttpResponse<String> response = server.get("api/projects/art/content?uniform-path=" + path + "&t=default:" + commit);
		assertEquals(200, response.statusCode(), response.body());
		return new ObjectMapper().readTree(response.body()).get("text").asText();
	}

	/**
	 * Each archive (zip, tar.gz, tar.bz2, in subfolders too) is a commit at its modification time holding the files
	 * of the archive; the debug view lists the archives read, other files are no commits.
	 */
	@Test
	void archivesAreCommitsOfTheirCode() throws Exception {
		JsonNode root = new ObjectMapper().readTree(server.get("api/projects/art/directory?uniform-path=").body());
		assertEquals("[\"B.java\"]", root.get("children").toString());
		assertEquals("class B {\n\tint b;\n}\n", text("B.java", "HEAD"));
		assertEquals("class A {\n\tint a;\n}\n", text("A.java", Long.toString((FIRST_ARCHIVE_SECONDS + 3600) * 1000)));
		assertEquals("class A {\n}\n", text("A.java", Long.toString(FIRST_ARCHIVE_SECONDS * 1000)));

		HttpResponse<String> debug = server.send(server.request("api/projects/art/debug/artifactory")
				.header("Accept", "*/*").GET());
		assertEquals(200, debug.statusCode(), debug.body());
		String[] lines = debug.body().split("\n");
		assertEquals("art-artifactory-archives", lines[0]);
		assertTrue(lines[2].startsWith("v1.zip committed at " + Instant.ofEpochSecond(FIRST_ARCHIVE_SECONDS) + ", "),
				debug.body());
		assertTrue(lines[3].startsWith("v2.tar.gz committed at "), debug.body());
		assertTrue(lines[4].startsWith("nested/v3.tar.bz2 committed at "), debug.body());
		assertEquals(5, lines.length, debug.body());
	}
}
