package org.solmerio.engine.dotnet.resource;

import java.util.ArrayDeque;
import java.util.Deque;

import org.solmerio.engine.core.core.SolmeRioException;

/** Resolves the relative (Windows-style) paths in solution and project files to uniform paths. */
/* package */ class DotNetPathUtils {

	/**
	 * Resolves the path, relative to the folder of the file with the given uniform path, to a uniform path. Backslashes
	 * are separators; "." and ".." segments are resolved.
	 *
	 * @throws SolmeRioException
	 *             if the path leaves the root
	 */
	/* package */ static String resolve(String referringUniformPath, String relativePath) throws SolmeRioException {
		Deque<String> segments = new ArrayDeque<>();
		String[] referringSegments = referringUniformPath.split("/");
		for (int i = 0; i < referringSegments.length - 1; i++) {
			if (!referringSegments[i].isEmpty()) {
				segments.addLast(referringSegments[i]);
			}
		}
		for (String segment : relativePath.trim().replace('\\', '/').split("/")) {
			if (segment.isEmpty() || segment.equals(".")) {
				continue;
			}
			if (segment.equals("..")) {
				if (segments.isEmpty()) {
					throw new SolmeRioException("Path " + relativePath + " leaves the root from " + referringUniformPath);
				}
				segments.removeLast();
			} else {
				segments.addLast(segment);
			}
		}
		return String.join("/", segments);
	}
}
