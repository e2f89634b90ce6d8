/*
 * One server for the class starts with a single Shop.java holding two project exceptions, a class
 * extending Shop, a type the file does not define, and a generic class whose parameter is bounded
 * by Exception. Set-up polls until the findings of Shop.java mention "Custom Exception
 * Definition", so the analysis has reached the file before any test reads the DOT and object
 * endpoints of the hierarchy.
 */
package com.melnevo.service.audit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.service.TestServer;

/** The exceptions hierarchy of an analysed Java project, from the running server. */
class ExceptionsHierarchyTest {

	@TempDir
	static File directory;

	private static TestServer server;

	@BeforeAll
	static void startServerWithAnalysedProject() throws Exception {
		server = TestServer.startWithSourceFile(directory, "Shop.java", "class ShopException extends Exception {\n}\n\n"
				+ "class EmptyCartException extends ShopException {\n}\n\nclass Cart extends Shop {\n}\n\n"
				+ "class Box<T extends Exception> {\n}\n");
		server.setJavaProfile();
		assertEquals(201, server.createFileSystemProject("ex", "Java", new File(directory, "sources"), "files", false)
				.statusCode());
		// The findings list is checked instead of the hierarchy itself, so the tests see the
		// hierarchy and do not just wait for it.
		server.runWorkerJobsUntil(() -> server.get("api/projects/ex/findings/list?t=default:HEAD&uniform-path=Shop.java")
				.body().contains("Custom Exception Definition"), 40);
	}

	@AfterAll
	static void stopServer() {
		server.close();
	}

	/** The project's own exceptions hang below the language's exceptions they inherit from; other classes do not. */
	@Test
	void hierarchyShowsTheProjectsExceptions() throws Exception {
		HttpResponse<String> dot = server.get("api/projects/ex/exceptions-hierarchy/graph?isdot=true");
		assertEquals(200, dot.statusCode(), dot.body());
		// The DOT text arrives inside a JSON string, so each quote in the graph shows up as a
		// backslash and a quote.
		assertTrue(dot.body().contains("\\\"ShopException\\\" -> \\\"Exception\\\""), dot.body());
		assertTrue(dot.body().contains("\\\"EmptyCartException\\\" -> \\\"ShopException\\\""), dot.body());
		// Cart has no exception ancestor, so no edge may start from it.
		assertTrue(!dot.body().contains("Cart\\\" ->"), dot.body());
		assertTrue(server.get("api/projects/ex/exceptions-hierarchy/object").body().contains("EmptyCartException"));
	}

	/** A class whose type parameter is bounded by an exception defines no exception. */
	@Test
	void boundOfTypeParameterIsNoBaseClass() throws Exception {
		assertTrue(!server.get("api/projects/ex/exceptions-hierarchy/graph?isdot=true").body().contains("Box"));
	}
}
