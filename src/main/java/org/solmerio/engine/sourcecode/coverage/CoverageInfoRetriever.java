package org.solmerio.engine.sourcecode.coverage;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/** Collects the line coverage a report holds, by the path the report names for each file. */
public class CoverageInfoRetriever {

	/** The line coverage by path. */
	private final Map<String, LineCoverageInfo> lineCoverageByPath = new HashMap<>();

	/** Returns the line coverage of the path, creating an empty one (of unknown time) on first use. */
	public LineCoverageInfo getOrCreateLineCoverageInfo(String path) {
		return lineCoverageByPath.computeIfAbsent(path, key -> new LineCoverageInfo(false));
	}

	/** Returns the line coverage by path. */
	public Map<String, LineCoverageInfo> getAllLineCoverage() {
		return lineCoverageByPath;
	}

	/** Returns the paths with line coverage. */
	public Set<String> getAllPaths() {
		return lineCoverageByPath.keySet();
	}
}
