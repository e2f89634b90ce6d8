package org.solmerio.engine.sourcecode.shallowparser.preprocessor.lcov;

import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the lines that LCOV exclusion markers in comments exclude from
 * coverage: the line of an <code>LCOV_EXCL_LINE</code> marker and the lines
 * from <code>LCOV_EXCL_START</code> to <code>LCOV_EXCL_STOP</code>. For branch
 * coverage the <code>LCOV_EXCL_BR_*</code> markers count instead.
 */
public class LcovExclusionFilter {

	/** A line exclusion marker. */
	private static final Pattern LINE_MARKERS = Pattern.compile("\\bLCOV_EXCL_(LINE|START|STOP)\\b");

	/** A branch exclusion marker. */
	private static final Pattern BRANCH_MARKERS = Pattern.compile("\\bLCOV_EXCL_BR_(LINE|START|STOP)\\b");

	/**
	 * Returns the excluded (1-based) lines.
	 *
	 * @param branchCoverage
	 *            whether the branch markers are meant instead of the line markers
	 */
	public static Set<Integer> computeExcludedLines(List<IToken> tokens, boolean branchCoverage) {
		Pattern markers = branchCoverage ? BRANCH_MARKERS : LINE_MARKERS;
		Set<Integer> excludedLines = new HashSet<>();
		int regionStart = -1;
		for (IToken token : tokens) {
			if (token.getType().getTokenClass() != ETokenClass.COMMENT) {
				continue;
			}
			String[] lines = token.getText().split("\n", -1);
			for (int i = 0; i < lines.length; i++) {
				int line = token.getLineNumber() + 1 + i;
				Matcher matcher = markers.matcher(lines[i]);
				while (matcher.find()) {
					switch (matcher.group(1)) {
					case "LINE" -> excludedLines.add(line);
					case "START" -> regionStart = regionStart < 0 ? line : regionStart;
					default -> {
						if (regionStart >= 0) {
							for (int excluded = regionStart; excluded <= line; excluded++) {
								excludedLines.add(excluded);
							}
							regionStart = -1;
						}
					}
					}
				}
			}
		}
		return excludedLines;
	}
}
