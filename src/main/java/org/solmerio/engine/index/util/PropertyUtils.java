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
	 * with <code>#</code> or <code>!</code>). Values are taken literally, as the trigger descriptions are written: a
	 * backslash (e.g. in a regular expression) escapes nothing. Unlike {@link Properties}, a key given several times
	 * keeps all its values in order.
	 */
	public static ListMap<String, String> parseProperties(List<String> lines) throws IOException {
		ListMap<String, String> result = new ListMap<>();
		for (String line : lines) {
			parseLogicalLine(line.replace("\\", "\\\\"), result);
		}
		return result;
	}

	/** Parses one line and adds its entry, if any. */
	private static void parseLogicalLine(String logicalLine, ListMap<String, String> result) throws IOException {
		Properties properties = new Properties();
		properties.load(new StringReader(logicalLine));
		for (String key : properties.stringPropertyNames()) {
			result.add(key, properties.getProperty(key));
		}
	}
}
