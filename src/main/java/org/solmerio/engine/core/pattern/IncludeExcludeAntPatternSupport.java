package org.solmerio.engine.core.pattern;

import java.util.Collections;
import java.util.List;

import org.solmerio.lib.commons.filesystem.AntPatternUtils;

/**
 * Decides by include and exclude ant patterns (e.g. {@code src/**&#47;*.java}) whether a path is
 * included. A path is included if it matches an include pattern, or no include pattern is given,
 * and matches no exclude pattern.
 */
public class IncludeExcludeAntPatternSupport extends IncludeExcludeRegexSupport {

	private static final long serialVersionUID = 1L;

	/** Creates a support that includes every path. */
	public IncludeExcludeAntPatternSupport() {
		this(Collections.emptyList(), Collections.emptyList());
	}

	/** Creates a case-sensitive support. */
	public IncludeExcludeAntPatternSupport(List<String> includePatterns, List<String> excludePatterns) {
		this(true, includePatterns, excludePatterns);
	}

	/** Constructor. */
	public IncludeExcludeAntPatternSupport(boolean caseSensitive, List<String> includePatterns,
			List<String> excludePatterns) {
		super(includePatterns, excludePatterns, pattern -> AntPatternUtils.convertPattern(pattern, caseSensitive));
	}
}
