package org.solmerio.engine.service.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.service.TestServer;

/** Tests the store services of the running server: export, import, sizes and the overview. */
class StoreServicesTest {

	private static final String EVENT = "{\"eventId\":\"ev\",\"startIsoDateTime\":\"2026-01-01T00:00\","
			+ "\"endIsoDateTime\":\"2026-02-01T00:00\",\"timezone\":\"UTC\",\"headline\":\"Stored\","
			+ "\"description\":\"d\",\"learnMoreUrl\":\"https://example.org\"}";

	@TempDir
	static File directory;

	private static TestServer server;

	@BeforeAll
	static void startServer() throws Exception {
		server = TestServer.start(directory);
	}

	@AfterAll
	static void stopServer() {
		server.close();
	}

	/** A store exported to a folder and imported from it after its content was deleted holds the content again. */
	@Test
	void importOfExportedStoreRestoresItsContent() throws Exception {
		assertEquals(204, server.put("api/event-announcement/events/ev", EVENT).statusCode());
		File storeDirectory = new File(directory, "stores");
		String exported = server.get("api/store-export?stores=event-announcements&store-directory="
				+ storeDirectory.getAbsolutePath()).body();
		assertTrue(exported.contains("Exported 1 stores with 1 entries"), exported);
		assertTrue(new File(storeDirectory, "event-announcements.store").isFile());

		assertEquals(204, server.delete("api/event-announcement/delete/ev").statusCode());
		assertEquals("[]", server.get("api/event-announcement/events").body());
		HttpResponse<String> imported = server.send(server.request("api/store-import?store-directory="
				+ storeDirectory.getAbsolutePath()).POST(HttpRequest.BodyPublishers.noBody()));
		assertTrue(imported.body().contains("Imported 1 stores with 1 entries"), imported.body());
		assertTrue(server.get("api/event-announcement/events").body().contains("\"headline\":\"Stored\""));
	}

	/** An import from a folder that does not exist fails and changes nothing. */
	@Test
	void importFromMissingFolderFails() throws Exception {
		HttpResponse<String> imported = server.send(server.request("api/store-import?store-directory="
				+ new File(directory, "missing").getAbsolutePath()).POST(HttpRequest.BodyPublishers.noBody()));
		assertTrue(imported.statusCode() >= 400, imported.body());
	}

	/** The store sizes list each global store with its entries; the overview sums up the global storage. */
	@Test
	void storeSizesAndOverviewDescribeGlobalStorage() throws Exception {
		String sizes = text("api/store-size");
		assertTrue(sizes.startsWith("Name;Entries;Key Bytes;Value Bytes"), sizes);
		assertTrue(sizes.matches("(?s).*\\naccess-keys;1;\\d+;\\d+.*"), sizes);
		assertTrue(text("api/store-overview").startsWith("Global storage: "));
		assertTrue(text("api/debug/storage-system").length() > 0);
	}

	private static String text(String path) throws Exception {
		HttpResponse<String> response = server.send(server.request(path).header("Accept", "*/*").GET());
		assertEquals(200, response.statusCode(), response.body());
		return response.body();
	}
}
