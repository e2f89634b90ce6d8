package org.solmerio.engine.index.stacktrace;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.core.path_lookup.IMatchingPathsLookup;
import org.solmerio.engine.index.shared.stacktrace.component.Stacktrace;
import org.solmerio.engine.index.stacktrace.parser.StacktraceParser;
import org.solmerio.engine.index.stacktrace.parser.StacktraceParser.Frame;
import org.solmerio.engine.index.stacktrace.parser.StacktraceParser.StacktraceParserException;

/** Parses stacktraces and resolves the files their frames name to uniform paths of the project. */
public class StacktraceParserFacade {

	/**
	 * Parses the stacktrace and looks the file of each frame up in the path lookup.
	 *
	 * @throws StacktraceParserException
	 *             if the text holds no frame or no frame names a file of the project
	 */
	public static Stacktrace parseStacktraceWithUniformPath(String stacktrace, IMatchingPathsLookup pathLookup)
			throws StacktraceParserException {
		List<String> texts = List.of(stacktrace.split("\\R"));
		List<Frame> frames = StacktraceParser.parseFrames(texts);
		List<Stacktrace.Line> lines = new ArrayList<>();
		boolean foundUniformPath = false;
		for (int i = 0; i < texts.size(); i++) {
			Frame frame = frames.get(i);
			if (frame == null) {
				lines.add(new Stacktrace.Line(texts.get(i), null, null));
				continue;
			}
			String uniformPath = pathLookup.lookupBestPath(frame.path()).orElse(null);
			foundUniformPath |= uniformPath != null;
			lines.add(new Stacktrace.Line(texts.get(i), uniformPath, frame.lineNumber()));
		}
		if (!foundUniformPath) {
			throw new StacktraceParserException("No frame of the stacktrace names a file of the project.");
		}
		return new Stacktrace(lines);
	}
}
