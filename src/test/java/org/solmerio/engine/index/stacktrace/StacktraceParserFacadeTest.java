/*
 * Checks how a test failure message becomes a stacktrace whose lines carry project paths. A path
 * lookup index is filled with one project file, the facade parses the text against it, and each
 * resulting line pairs the raw text with a resolved path and line number. Input with no frame that
 * names a project file is rejected with a parser exception.
 */
package org.solmerio.engine.index.stacktrace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.core.path_lookup.PathLookupIndex;
import org.solmerio.engine.index.shared.stacktrace.component.Stacktrace;
import org.solmerio.engine.index.stacktrace.parser.StacktraceParser.StacktraceParserException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;

/** Tests parsing the failure message of a test execution into a stacktrace with the project's paths. */
class StacktraceParserFacadeTest {

	@Test
	void resolvesFramesToUniformPaths() throws Exception {
		PathLookupIndex pathLookup = new PathLookupIndex(new InMemoryStore());
		// Frames can only resolve to paths registered here, so the project frame below maps to
		// this exact path.
		pathLookup.addPaths(List.of("src/main/java/com/foo/Bar.java"));

		Stacktrace stacktrace = StacktraceParserFacade.parseStacktraceWithUniformPath(
				"java.lang.IllegalStateException: broken\n\tat com.foo.Bar.run(Bar.java:42)\n"
						+ "\tat java.base/java.lang.Thread.run(Thread.java:1583)",
				pathLookup);

		// The message line gets neither path nor line number, the project frame gets both, and the
		// JDK frame keeps its line number 1583 but gets no path because no registered file
		// matches.
		assertEquals(List.of(new Stacktrace.Line("java.lang.IllegalStateException: broken", null, null),
				new Stacktrace.Line("\tat com.foo.Bar.run(Bar.java:42)", "src/main/java/com/foo/Bar.java", 42),
				new Stacktrace.Line("\tat java.base/java.lang.Thread.run(Thread.java:1583)", null, 1583)),
				stacktrace.getLines());
		// a plain message, and frames that name no file of the project, give no stacktrace
		assertThrows(StacktraceParserException.class,
				() -> StacktraceParserFacade.parseStacktraceWithUniformPath("expected 1 but was 2", pathLookup));
		// A frame alone is not enough: this one names a file that is not in the lookup index, so
		// parsing still fails.
		assertThrows(StacktraceParserException.class, () -> StacktraceParserFacade
				.parseStacktraceWithUniformPath("\tat org.other.Baz.run(Baz.java:1)", pathLookup));
	}
}
