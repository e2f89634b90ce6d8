/*
 * Exercises the stored test query endpoints and the test query validation endpoint of a server
 * started once for the class, so queries stored by one test stay there for the other. Responses
 * are read as JSON through a helper that first demands status 200. A stored query is looked up by
 * scanning the full list by name.
 */
package com.melnevo.service.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.service.TestServer;

/** Stored test queries and the validation of test queries that refer to them, from the running server. */
class TestQueriesTest {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	@TempDir
	static File dir;

	private static TestServer server;

	@BeforeAll
	static void startServerWithProject() throws Exception {
		server = TestServer.start(dir);
		server.setJavaProfile();
		assertEquals(201, server.createProject("P1", "p1", "Java").statusCode());
	}

	@AfterAll
	static void stopServer() {
		server.close();
	}

	/** Stored test queries are saved, listed and deleted; an unknown one cannot be deleted. */
	@Test
	void storedTestQueriesCrud() throws Exception {
		// The query text is result = "FAILURE"; its quotes are escaped once for JSON and once for
		// the Java literal.
		assertEquals(204, server.post("api/projects/p1/tests/queries",
				"{\"name\":\"failing\",\"query\":\"result = \\\"FAILURE\\\"\"}").statusCode());
		assertEquals("result = \"FAILURE\"", storedQuery("failing").get("query").asText());
		assertEquals(204, server.delete("api/projects/p1/tests/queries/failing").statusCode());
		// After deletion the scan finds no entry with this name.
		assertNull(storedQuery("failing"));
		// A second deletion of the same name gives 404.
		assertEquals(404, server.delete("api/projects/p1/tests/queries/failing").statusCode());
	}

	/** A test query is valid when it parses and the stored queries it refers to exist. */
	@Test
	void testQueryValidationResolvesStoredQueries() throws Exception {
		// The response is not checked; the validation below needs the stored query "passed" to
		// exist.
		server.post("api/projects/p1/tests/queries", "{\"name\":\"passed\",\"query\":\"result = \\\"PASSED\\\"\"}");
		// Decoded, the query reads query = "passed", which refers to the stored query by its name.
		assertEquals("true", server.get("api/projects/p1/test-query/validation?query=query+%3D+%22passed%22").body());
		// This parses like the previous query but names no stored query.
		assertEquals("false", server.get("api/projects/p1/test-query/validation?query=query+%3D+%22unknown%22").body());
		// Decoded, this reads result =, which lacks its value and does not parse.
		assertEquals("false", server.get("api/projects/p1/test-query/validation?query=result+%3D").body());
	}

	/**
	 * Returns null when no stored query has the name, which the check after deletion relies on.
	 */
	private static JsonNode storedQuery(String name) throws Exception {
		for (JsonNode query : json(server.get("api/projects/p1/tests/queries"))) {
			if (query.get("name").asText().equals(name)) {
				return query;
			}
		}
		return null;
	}

	/**
	 * Asserting 200 first makes a failed call fail with the response body as its message, instead
	 * of with a JSON parse error.
	 */
	private static JsonNode json(HttpResponse<String> response) throws Exception {
		assertEquals(200, response.statusCode(), response.body());
		return MAPPER.readTree(response.body());
	}
}
