package org.solmerio.engine.index.util;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;
import java.util.Properties;

import org.solmerio.lib.commons.collections.ListMap;

/** Parses properties given as lines in the {@link Properties} format. */
public class PropertyUtils {

	/**
	 * Parses the given lines as properties (<code>key=value</code> or <code>key: value</code>, comments
	 * with <code>#</code> or <code>!</code>, line continuation with a trailing backslash). Unlike
	 * {@link Properties}, a key given several times keeps all its values in order.
	 */
	public static ListMap<String, String> parseProperties(List<String> lines) throws IOException {
		ListMap<String, String> result = new ListMap<>();
		StringBuilder logicalLine = new StringBuilder();
		for (String line : lines) {
			logicalLine.append(line).append('\n');
			if (endsWithContinuation(line)) {
				continue;
			}
			parseLogicalLine(logicalLine.toString(), result);
			logicalLine.setLength(0);
		}
		if (logicalLine.length() > 0) {
			parseLogicalLine(logicalLine.toString(), result);
		}
		return result;
	}

	/** Returns whether the line ends with an odd number of backslashes. */
	private static boolean endsWithContinuation(String line) {
		int backslashes = 0;
		for (int i = line.length() - 1; i >= 0 && line.charAt(i) == '\\'; i--) {
			backslashes++;
		}
		return backslashes % 2 == 1;
	}

	/** Parses one (possibly continued) line and adds its entry, if any. */
	private static void parseLogicalLine(String logicalLine, ListMap<String, String> result) throws IOException {
		Properties properties = new Properties();
		properties.load(new StringReader(logicalLine));
		for (String key : properties.stringPropertyNames()) {
			result.add(key, properties.getProperty(key));
		}
	}
}
