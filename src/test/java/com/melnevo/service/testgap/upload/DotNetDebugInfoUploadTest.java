package com.melnevo.service.testgap.upload;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.service.TestServer;

/** .NET debug info uploaded to an analysed project from the running server, and the mappings read from it. */
class DotNetDebugInfoUploadTest {

	@TempDir
	static File directory;

	private static TestServer server;

	@BeforeAll
	static void startServerWithAnalysedProject() throws Exception {
		server = TestServer.startWithSourceFile(directory, "Shop.java", "class Shop {\n}\n");
		server.setJavaProfile();
		assertEquals(201, server.createFileSystemProject("net", "Java", new File(directory, "sources"), "files", false)
				.statusCode());
		server.runWorkerJobsUntil(() -> server.get("api/projects/net/branches").body().contains("default"), 40);
	}

	@AfterAll
	static void stopServer() {
		server.close();
	}

	/** Debug info uploaded without a commit is stored at a commit of the branch, where its mappings are found. */
	@Test
	void debugInfoWithoutCommitGivesMappings() throws Exception {
		HttpResponse<String> upload = server.postFile("api/projects/net/external-analysis/dotnet-debug-info?version=1.0",
				"file", "Shop.pdb", portablePdb());
		assertEquals(204, upload.statusCode(), upload.body());

		HttpResponse<String> mappings = server.send(server.request("api/projects/net/mappings/dot-net-stored-mappings"
				+ "?version=1.0").setHeader("Accept", "text/csv"));
		assertEquals(200, mappings.statusCode(), mappings.body());
		assertTrue(mappings.body().contains("Shop;100663297;src/Shop.cs;3;7"), mappings.body());
	}

	/**
	 * Returns a portable PDB with the document "src/Shop.cs" and one method whose sequence points cover lines 3 to 7:
	 * the metadata root with the table and blob streams, the Document and MethodDebugInformation rows and the blobs.
	 */
	private static byte[] portablePdb() {
		ByteBuffer pdb = ByteBuffer.allocate(125).order(ByteOrder.LITTLE_ENDIAN);
		pdb.putInt(0x424A5342).putShort((short) 1).putShort((short) 1).putInt(0).putInt(4).put("v1\0\0".getBytes());
		pdb.putShort((short) 0).putShort((short) 2);
		pdb.putInt(52).putInt(44).put("#~\0\0".getBytes());
		pdb.putInt(96).putInt(29).put("#Blob\0\0\0".getBytes());
		pdb.putInt(0).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 1);
		pdb.putLong((1L << 0x30) | (1L << 0x31)).putLong(0).putInt(1).putInt(1);
		pdb.putShort((short) 13).putShort((short) 0).putShort((short) 0).putShort((short) 0);
		pdb.putShort((short) 1).putShort((short) 17);
		pdb.put((byte) 0).put((byte) 3).put("src".getBytes()).put((byte) 7).put("Shop.cs".getBytes());
		pdb.put(new byte[] { 3, '/', 1, 5 });
		pdb.put(new byte[] { 11, 0, 0, 0, 10, 3, 5, 5, 0, 2, 8, 0 });
		return pdb.array();
	}
}
