/*
 * Unit test without a server: Java's exception support builds trees from two edges, one to
 * IOException, which the language knows, and one to org.lib.Base, which it does not. Known types
 * end up below Throwable, unknown ones below a separate root listed second, and the DOT exporter
 * renders the edge from the edge list alone.
 */
package com.melnevo.service.audit.exceptions_hierarchy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Tests building the exception hierarchy of a Java project. */
class ExceptionsTreeManagerTest {

	@Test
	void projectExceptionsHangBelowLanguageExceptionsOrUnknownRoot() {
		// orElseThrow fails the test at once if Java had no exception support.
		ILanguageSpecificExceptionSupport java = LanguageSpecificExceptionSupportFactory.getForLanguage(ELanguage.JAVA)
				.orElseThrow();
		List<ExceptionsTree> roots = new ExceptionsTreeManager(java).createExceptionsTree(List.of(
				new ExceptionsTreeEdge("com.a.ParseException", "IOException", EExceptionSource.APPLICATION_SOURCE_CODE),
				new ExceptionsTreeEdge("com.a.Odd", "org.lib.Base", EExceptionSource.APPLICATION_SOURCE_CODE)));

		assertEquals(List.of("Throwable", ExceptionsTreeManager.NAME_FOR_EXCEPTIONS_WITHOUT_KNOWN_ROOT),
				roots.stream().map(ExceptionsTree::getName).toList());
		// The path Throwable, then Exception, then IOException is followed by name, so the order
		// of siblings does not matter.
		ExceptionsTree exception = roots.get(0).getChildren().stream()
				.filter(child -> child.getName().equals("Exception")).findFirst().orElseThrow();
		ExceptionsTree ioException = exception.getChildren().stream()
				.filter(child -> child.getName().equals("IOException")).findFirst().orElseThrow();
		// language exceptions without project subclasses are pruned, like FileNotFoundException
		assertEquals(List.of("com.a.ParseException"),
				ioException.getChildren().stream().map(ExceptionsTree::getName).toList());
		// The unknown super type becomes the first child of the second root, with its own subclass
		// beneath it.
		assertEquals("org.lib.Base", roots.get(1).getChildren().get(0).getName());
		String dot = new ExporterExceptionsDot(java).exportExceptionsHierarchy(List.of(
				new ExceptionsTreeEdge("com.a.ParseException", "IOException", EExceptionSource.APPLICATION_SOURCE_CODE)));
		assertEquals(true, dot.contains("\"com.a.ParseException\" -> \"IOException\";"));
	}
}
