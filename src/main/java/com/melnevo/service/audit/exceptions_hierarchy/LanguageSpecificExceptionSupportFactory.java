/*
 * Returns a fixed exception hierarchy for a language: JAVA and CS each get an ExceptionSupport
 * built from a set of root names and two child-parent tables, and every other language gets an
 * empty Optional. ExceptionSupport turns each pair into an ExceptionsTreeEdge, tagging the first
 * table CORE_OF_LANGUAGE and the second LANGUAGE. It answers root queries by looking the name up
 * in its set. Each call creates a new support instance.
 */
package com.melnevo.service.audit.exceptions_hierarchy;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/** Provides the exception support of the languages whose exception hierarchies can be analyzed. */
public class LanguageSpecificExceptionSupportFactory {

	/** Returns the exception support of the language, if it has one. */
	public static Optional<ILanguageSpecificExceptionSupport> getForLanguage(ELanguage language) {
		// Any language other than JAVA and CS falls through to the default branch, so callers must
		// handle an empty result.
		return switch (language) {
		// Roots are listed in both short and qualified form, so isRootException accepts either
		// spelling. Each row is {child, parent}; for example, NumberFormatException points to
		// IllegalArgumentException, which points to RuntimeException.
		case JAVA -> Optional.of(new ExceptionSupport(Set.of("Throwable", "java.lang.Throwable"),
				new String[][] {
						{ "Exception", "Throwable" }, { "Error", "Throwable" },
						{ "RuntimeException", "Exception" }, { "IOException", "Exception" },
						{ "InterruptedException", "Exception" }, { "ReflectiveOperationException", "Exception" } },
				new String[][] {
						{ "IllegalArgumentException", "RuntimeException" },
						{ "IllegalStateException", "RuntimeException" }, { "NullPointerException", "RuntimeException" },
						{ "UnsupportedOperationException", "RuntimeException" },
						{ "IndexOutOfBoundsException", "RuntimeException" }, { "ClassCastException", "RuntimeException" },
						{ "ArithmeticException", "RuntimeException" }, { "FileNotFoundException", "IOException" },
						{ "UncheckedIOException", "RuntimeException" }, { "NumberFormatException", "IllegalArgumentException" },
						{ "ClassNotFoundException", "ReflectiveOperationException" },
						{ "OutOfMemoryError", "Error" }, { "StackOverflowError", "Error" },
						{ "AssertionError", "Error" } }));
		// For C#, Exception is itself the root, so it appears as the parent of SystemException and
		// ApplicationException.
		case CS -> Optional.of(new ExceptionSupport(Set.of("Exception", "System.Exception"),
				new String[][] { { "SystemException", "Exception" }, { "ApplicationException", "Exception" } },
				new String[][] {
						{ "ArgumentException", "SystemException" }, { "ArgumentNullException", "ArgumentException" },
						{ "ArgumentOutOfRangeException", "ArgumentException" },
						{ "InvalidOperationException", "SystemException" },
						{ "NotSupportedException", "SystemException" }, { "NotImplementedException", "SystemException" },
						{ "NullReferenceException", "SystemException" }, { "IOException", "SystemException" },
						{ "FileNotFoundException", "IOException" }, { "FormatException", "SystemException" },
						{ "IndexOutOfRangeException", "SystemException" }, { "KeyNotFoundException", "SystemException" },
						{ "TimeoutException", "SystemException" } }));
		default -> Optional.empty();
		};
	}

	/** Exception support given by the language's root exceptions and the edges of its hierarchy. */
	private static class ExceptionSupport implements ILanguageSpecificExceptionSupport {

		/** The names of the root exceptions. */
		private final Set<String> rootExceptions;

		/** The edges of the hierarchy. */
		private final List<ExceptionsTreeEdge> edges = new ArrayList<>();

		/** Constructor with the child-parent pairs of the language core and of the rest of the language. */
		private ExceptionSupport(Set<String> rootExceptions, String[][] coreEdges, String[][] languageEdges) {
			this.rootExceptions = rootExceptions;
			// Core edges are added before language edges, so the list holds the core table first
			// and then the rest, each in table order. A row needs at least two entries, or
			// indexing fails.
			for (String[] edge : coreEdges) {
				edges.add(new ExceptionsTreeEdge(edge[0], edge[1], EExceptionSource.CORE_OF_LANGUAGE));
			}
			for (String[] edge : languageEdges) {
				edges.add(new ExceptionsTreeEdge(edge[0], edge[1], EExceptionSource.LANGUAGE));
			}
		}

		@Override
		public List<ExceptionsTreeEdge> getLanguageSpecificExceptions() {
			// Returns a read-only view, so callers cannot add edges through it.
			return Collections.unmodifiableList(edges);
		}

		@Override
		public boolean isRootException(String exceptionName) {
			// The match is exact and case-sensitive: "throwable" is not a root for JAVA.
			return rootExceptions.contains(exceptionName);
		}
	}
}
