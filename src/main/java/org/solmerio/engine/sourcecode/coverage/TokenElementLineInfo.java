package org.solmerio.engine.sourcecode.coverage;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.region.LineBasedRegion;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/**
 * Line information of a token element that coverage computations need: the coverable lines, the lines excluded
 * from coverage and the statements spanning several lines, all in the (1-based) lines of the raw text.
 */
public class TokenElementLineInfo implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1;

	/** The regions of the statements spanning more than one line. */
	private final ArrayList<LineBasedRegion> multilineStatements;

	/** The number of lines of the raw text. */
	private final int lineCount;

	/** The coverable lines. */
	private final HashSet<Integer> coverableLines;

	/** The language of the element. */
	private final ELanguage language;

	/** The lines excluded from coverage. */
	private final ArrayList<Integer> excludedLines;

	/** Whether the element is test code. */
	private final boolean isTestCode;

	/** Constructor. */
	public TokenElementLineInfo(List<LineBasedRegion> multilineStatements, LineOffsetConverter lineOffsetConverter,
			Set<Integer> coverableLines, ELanguage language, List<Integer> excludedLines, boolean isTestCode) {
		this.multilineStatements = new ArrayList<>(multilineStatements);
		this.lineCount = lineOffsetConverter.getLineCount();
		this.coverableLines = new HashSet<>(coverableLines);
		this.language = language;
		this.excludedLines = new ArrayList<>(excludedLines);
		this.isTestCode = isTestCode;
	}

	/** Returns the number of lines of the raw text. */
	public int getLineCount() {
		return lineCount;
	}

	/** Returns the coverable lines, without the excluded ones. */
	public Set<Integer> getCoverableLines() {
		Set<Integer> result = new HashSet<>(coverableLines);
		result.removeAll(excludedLines);
		return result;
	}
}
