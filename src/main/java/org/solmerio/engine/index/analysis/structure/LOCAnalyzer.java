package org.solmerio.engine.index.analysis.structure;

import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.IndexFinding;

/**
 * Counts lines of code (LOC: all lines) and source lines of code (SLOC: lines
 * holding at least part of a token that is no comment).
 */
public class LOCAnalyzer {

	/** Finding category of metric violations. */
	public static final String METRIC_VIOLATIONS_CATEGORY = "Metric Violations";

	/** Finding group of LOC based file size findings. */
	public static final String LOC_FINDING_GROUP = "LoC";

	/** Finding group of SLOC based file size findings. */
	public static final String SLOC_FINDING_GROUP = "SLOC";

	/** Returns the finding type id of (LOC based) file size findings. */
	public static String getFindingTypeId() {
		return IndexFinding.makeFindingTypeId(METRIC_VIOLATIONS_CATEGORY, LOC_FINDING_GROUP);
	}

	/** Counts the lines the reader delivers. */
	public static int countLoc(BufferedReader reader) throws IOException {
		int lines = 0;
		while (reader.readLine() != null) {
			lines++;
		}
		return lines;
	}

	/** Counts the lines of the text ("" has 0 lines, a final line break starts no new line). */
	public static int countLoc(String text) {
		if (text.isEmpty()) {
			return 0;
		}
		int lines = 1;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\n' || (c == '\r' && (i + 1 == text.length() || text.charAt(i + 1) != '\n'))) {
				if (i + 1 < text.length()) {
					lines++;
				}
			}
		}
		return lines;
	}

	/** Returns the (0-based) lines that hold at least part of a token that is no comment. */
	public static Set<Integer> getSourceLines(List<IToken> tokens) {
		Set<Integer> lines = new HashSet<>();
		for (IToken token : tokens) {
			ETokenClass tokenClass = token.getType().getTokenClass();
			if (tokenClass == ETokenClass.COMMENT || tokenClass == ETokenClass.WHITESPACE
					|| tokenClass == ETokenClass.SYNTHETIC) {
				continue;
			}
			int line = token.getLineNumber();
			lines.add(line);
			for (char c : token.getText().toCharArray()) {
				if (c == '\n') {
					lines.add(++line);
				}
			}
		}
		return lines;
	}

	/** Counts the source lines of code of the tokens. */
	public static int countSloc(List<IToken> tokens) {
		return getSourceLines(tokens).size();
	}
}
