package com.melnevo.service.audit;

import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

/** Generates few regular expressions that match a set of paths and no other of the known paths. */
/* package */ class PathRegexGenerator {

	/**
	 * Returns regular expressions that match all included paths but none of the other known paths: the folder of
	 * each included path is widened as far as all known paths below it are included; a path in a folder with paths
	 * that are not included is matched on its own.
	 */
	/* package */ static Set<String> makeRegexFromPaths(Set<String> includedPaths, Set<String> allPaths) {
		Set<String> regexes = new TreeSet<>();
		for (String path : includedPaths) {
			String coveringFolder = null;
			String folder = getParentFolder(path);
			while (folder != null && allIncludedBelow(folder, includedPaths, allPaths)) {
				coveringFolder = folder;
				folder = getParentFolder(folder);
			}
			if (coveringFolder == null) {
				regexes.add(quote(path));
			} else if (coveringFolder.isEmpty()) {
				regexes.add(".*");
			} else {
				regexes.add(quote(coveringFolder + "/") + ".*");
			}
		}
		return regexes;
	}

	/** Returns the parent folder ("" for the root) or null for the root itself. */
	private static String getParentFolder(String path) {
		if (path.isEmpty()) {
			return null;
		}
		int index = path.lastIndexOf('/');
		if (index < 0) {
			return "";
		}
		return path.substring(0, index);
	}

	/** Whether all known paths below the folder are included. */
	private static boolean allIncludedBelow(String folder, Set<String> includedPaths, Set<String> allPaths) {
		String prefix = folder.isEmpty() ? "" : folder + "/";
		return allPaths.stream().filter(path -> path.startsWith(prefix)).allMatch(includedPaths::contains);
	}

	/** Escapes the regex special characters of the text. */
	private static String quote(String text) {
		return text.replaceAll("[\\\\^$.|?*+()\\[\\]{}]", "\\\\$0");
	}
}
