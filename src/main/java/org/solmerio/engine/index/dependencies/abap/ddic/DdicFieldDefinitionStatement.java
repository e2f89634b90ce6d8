package org.solmerio.engine.index.dependencies.abap.ddic;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A DDIC FIELD_DEFINITION_STATEMENT. This is a class to provide quick utility
 * methods to find field name and assigned types, as this data comes up a lot
 * during dependency extraction. The implemented methods are only checked if
 * they are for the corresponding field names!
 */
class DdicFieldDefinitionStatement {
	/**
	 * Group 2 is the token directly before the first colon, and group 3 is the token after it. The
	 * colon needs whitespace on both sides, so "a:b" does not parse.
	 */
	private final static Pattern FIELD_NAME_ASSIGNEMENT_PATTERN = Pattern
			.compile("(?s)(?m)[^:]*(\\s|^)(\\S+)\\s+:\\s+(\\S+).*");

	/**
	 * Case-insensitive. The table is the second token after "key", because the token directly
	 * after "key" is skipped.
	 */
	private final static Pattern FOREIGN_KEY_TABLE_PATTERN = Pattern
			.compile("(?s)(?m)(?i)^[^:]*\\s+:.*\\s+with\\s+foreign\\s+key\\s+\\S+\\s+(\\S+).*");

	private final String statementText;
	private final int offset;
	private final int offsetLines;
	private final String uniformPath;

	DdicFieldDefinitionStatement(String uniformPath, String elementText,
			int start, int end) {
		this.statementText = elementText.substring(start, end);
		this.offset = start;
		// The line containing start is counted both here and in the statement-relative count in
		// buildLocation. The minus one keeps it from being counted twice.
		this.offsetLines = StringUtils.countLines(elementText.substring(0,
				start)) - 1;
		this.uniformPath = uniformPath;
	}

	/**
	 * Constructs a {@link TextRegionLocation} starting at the relative offset
	 * {@code start} and ending at {@code end}, given as offsets within the
	 * {@link #statementText}.
	 */
	private TextRegionLocation buildLocation(int start, int end) {
		int startLine = StringUtils.countLines(statementText.substring(0, start))
				+ offsetLines;
		int endLine = StringUtils.countLines(statementText.substring(0, end))
				+ offsetLines;
		// Regex offsets are relative to statementText. Adding the statement start makes them
		// offsets in the element text.
		return new TextRegionLocation(uniformPath, start + offset, end + offset,
				startLine, endLine);
	}

	/** @return the field name or null if none could be parsed */
	String getFieldName() {
		// Re-matched on every call. The result is null when the statement has no "name : type"
		// shape.
		Matcher m = FIELD_NAME_ASSIGNEMENT_PATTERN.matcher(statementText);
		if (!m.matches()) {
			return null;
		}
		return m.group(2);
	}

	/** @return the assigned type or null if none could be parsed */
	TextRegionLocation getAssignedType() {
		Matcher m = FIELD_NAME_ASSIGNEMENT_PATTERN.matcher(statementText);
		if (!m.matches()) {
			return null;
		}
		return buildLocation(m.start(3), m.end(3));
	}

	/**
	 * @return the assigned foreign key table or null if none could be parsed
	 */
	TextRegionLocation getForeignKeyTable() {
		Matcher m = FOREIGN_KEY_TABLE_PATTERN.matcher(statementText);
		if (!m.matches()) {
			return null;
		}
		return buildLocation(m.start(1), m.end(1));
	}
}
