package org.solmerio.engine.index.stacktrace.parser;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Finds the frames in the lines of a stacktrace: Java frames ("at a.b.C.m(C.java:12)") and Python frames ('File
 * "a/b.py", line 12, in m').
 */
public class StacktraceParser {

	/** A Java frame: the qualified class and method, the file name and the optional line number. */
	private static final Pattern JAVA_FRAME = Pattern
			.compile("^\\s*at\\s+(?:[\\w.$]+/)?([\\w$.<>]+)\\.[\\w$<>]+\\(([^:()]+\\.\\w+)(?::(\\d+))?\\)");

	/** A Python frame: the file path and the line number. */
	private static final Pattern PYTHON_FRAME = Pattern.compile("^\\s*File \"([^\"]+)\", line (\\d+)");

	/**
	 * Returns the frame of each line, index for index, <code>null</code> for a line that is no frame.
	 *
	 * @throws StacktraceParserException
	 *             if no line is a frame
	 */
	public static List<@Nullable Frame> parseFrames(List<String> lines) throws StacktraceParserException {
		List<@Nullable Frame> frames = new ArrayList<>();
		boolean foundFrame = false;
		for (String line : lines) {
			Frame frame = parseFrame(line);
			foundFrame |= frame != null;
			frames.add(frame);
		}
		if (!foundFrame) {
			throw new StacktraceParserException("The text contains no stacktrace frame.");
		}
		return frames;
	}

	/** Returns the frame the line holds, or <code>null</code>. */
	private static @Nullable Frame parseFrame(String line) {
		Matcher matcher = JAVA_FRAME.matcher(line);
		if (matcher.find()) {
			String className = matcher.group(1);
			int packageEnd = className.lastIndexOf('.');
			String path = matcher.group(2);
			if (packageEnd > 0) {
				path = className.substring(0, packageEnd).replace('.', '/') + "/" + path;
			}
			return new Frame(path, parseLineNumber(matcher.group(3)));
		}
		matcher = PYTHON_FRAME.matcher(line);
		if (matcher.find()) {
			return new Frame(matcher.group(1).replace('\\', '/'), parseLineNumber(matcher.group(2)));
		}
		return null;
	}

	/** Returns the line number, <code>null</code> if not given. */
	private static @Nullable Integer parseLineNumber(@Nullable String lineNumber) {
		if (lineNumber == null) {
			return null;
		}
		return Integer.valueOf(lineNumber);
	}

	/**
	 * A frame of a stacktrace.
	 *
	 * @param path
	 *            the path of the file as the frame names it
	 * @param lineNumber
	 *            the line number, <code>null</code> if not given
	 */
	public record Frame(String path, @Nullable Integer lineNumber) {
	}

	/** Thrown if a text can't be parsed as a stacktrace. */
	public static class StacktraceParserException extends Exception {

		/** Version for serialization. */
		private static final long serialVersionUID = 1;

		/** Constructor. */
		public StacktraceParserException(String message) {
			super(message);
		}
	}
}
