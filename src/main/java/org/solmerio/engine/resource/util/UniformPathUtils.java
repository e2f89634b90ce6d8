package org.solmerio.engine.resource.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility methods for uniform paths in their string form, i.e. paths within a project whose segments are separated by
 * {@link #SEPARATOR}.
 */
public class UniformPathUtils {

	/** The separator between the segments of a uniform path. */
	public static final String SEPARATOR = "/";

	/** The separator between the segments of a uniform path as a char. */
	public static final char SEPARATOR_CHAR = '/';

	/** Splits the given path into its non-empty segments, e.g. "a//b/c" gives [a, b, c]. */
	public static String[] splitPath(String uniformPath) {
		List<String> segments = new ArrayList<>();
		for (String segment : uniformPath.split(SEPARATOR)) {
			if (!segment.isEmpty()) {
				segments.add(segment);
			}
		}
		return segments.toArray(new String[0]);
	}

	/** Replaces all backslashes in the given path with {@link #SEPARATOR}. */
	public static String normalizeAllSeparators(String path) {
		return path.replace('\\', SEPARATOR_CHAR);
	}

	/**
	 * Cleans the given path: drops empty and "." segments (and thus leading, trailing and duplicate separators) and
	 * resolves ".." against the preceding segment. ".." segments that go above the start are kept, e.g.
	 * "../a/./b/../c/" gives "../a/c".
	 */
	public static String cleanPath(String path) {
		List<String> segments = new ArrayList<>();
		for (String segment : path.split(SEPARATOR)) {
			if (segment.isEmpty() || segment.equals(".")) {
				continue;
			}
			if (segment.equals("..") && !segments.isEmpty() && !segments.get(segments.size() - 1).equals("..")) {
				segments.remove(segments.size() - 1);
			} else {
				segments.add(segment);
			}
		}
		return String.join(SEPARATOR, segments);
	}

	/** Returns the last segment of the given path, e.g. "Foo.java" for "src/Foo.java". */
	public static String getElementName(String uniformPath) {
		String path = stripTrailingSeparators(uniformPath);
		return path.substring(path.lastIndexOf(SEPARATOR_CHAR) + 1);
	}

	/** Returns the extension (without dot) of the element name of the given path, or "" if it has none. */
	public static String getExtension(String uniformPath) {
		String name = getElementName(uniformPath);
		int dot = name.lastIndexOf('.');
		if (dot < 0) {
			return "";
		}
		return name.substring(dot + 1);
	}

	/** Returns the path of the parent, e.g. "src/a" for "src/a/B.java" and "" for "B.java". */
	public static String getParentPath(String uniformPath) {
		String path = stripTrailingSeparators(uniformPath);
		int index = path.lastIndexOf(SEPARATOR_CHAR);
		if (index < 0) {
			return "";
		}
		return path.substring(0, index);
	}

	/**
	 * Resolves the given relative path against the directory of the given element, e.g. "src/inc/a.h" for "src/b/c.c"
	 * and "../inc/a.h". The result is cleaned (see {@link #cleanPath(String)}).
	 */
	public static String resolveRelativePath(String uniformPath, String relativePath) {
		return cleanPath(concatenate(getParentPath(uniformPath), relativePath));
	}

	/** Concatenates the given paths with {@link #SEPARATOR}, skipping empty ones. */
	public static String concatenate(String... paths) {
		List<String> parts = new ArrayList<>();
		for (String path : paths) {
			if (!path.isEmpty()) {
				parts.add(path);
			}
		}
		return String.join(SEPARATOR, parts);
	}

	/** Returns the project, i.e. the first segment, of a path of the form "project/uniform/path". */
	public static String extractProject(String projectAndUniformPath) {
		int index = projectAndUniformPath.indexOf(SEPARATOR_CHAR);
		if (index < 0) {
			return projectAndUniformPath;
		}
		return projectAndUniformPath.substring(0, index);
	}

	/** Returns the uniform path of a path of the form "project/uniform/path", i.e. all after the first segment. */
	public static String stripProject(String projectAndUniformPath) {
		int index = projectAndUniformPath.indexOf(SEPARATOR_CHAR);
		if (index < 0) {
			return "";
		}
		return projectAndUniformPath.substring(index + 1);
	}

	private static String stripTrailingSeparators(String path) {
		int end = path.length();
		while (end > 0 && path.charAt(end - 1) == SEPARATOR_CHAR) {
			end--;
		}
		return path.substring(0, end);
	}
}
