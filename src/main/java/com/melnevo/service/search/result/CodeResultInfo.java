package com.melnevo.service.search.result;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.resource.FormattedTokenElementInfo;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Additional info for search results that includes a tokenized source code snippet. */
@ExportToTypeScript
public class CodeResultInfo implements IResultInfo {

	/**
	 * Each property name is used by both the field annotation and the creator parameter, so
	 * serialization and deserialization agree.
	 */
	private static final String TEXT_PROPERTY = "text";

	/** The code snippet. */
	@JsonProperty(TEXT_PROPERTY)
	private final String text;

	/**
	 * After CodeSearchHit builds the snippet, the triples hold offsets relative to the snippet
	 * start. The list length is always a multiple of three.
	 */
	private static final String TOKENS_PROPERTY = "tokens";

	/**
	 * The style of each token and where it is located in the text.
	 *
	 * <p>
	 * This is a flattened array of the format [begin_offset, end_offset, style_index, ...]. So every three entries
	 * represent a token including the style of the token (see {@link #styles}).
	 * </p>
	 *
	 * You might want to use {@link FormattedTokenElementInfo#insertScannerTokens} to fill this.
	 */
	@JsonProperty(TOKENS_PROPERTY)
	final List<Integer> tokens = new ArrayList<>();

	private static final String STYLES_PROPERTY = "styles";

	/**
	 * The styles of tokens.
	 *
	 * You might want to use {@link FormattedTokenElementInfo#insertScannerTokens} to fill this.
	 */
	@JsonProperty(STYLES_PROPERTY)
	final List<FormattedTokenElementInfo.TokenStyle> styles = new ArrayList<>();

	private static final String FIRST_LINE_PROPERTY = "firstLine";

	/** The actual first line number in the original file of the (maybe truncated) code snippet. */
	@JsonProperty(FIRST_LINE_PROPERTY)
	private final int firstLine;

	/**
	 * Subtracting this offset from file offsets gives offsets within the snippet text.
	 */
	private static final String FIRST_OFFSET_PROPERTY = "firstOffset";

	/**
	 * Offset in the original file in which the code snippet (maybe truncated) starts. This is used to set
	 * {@link #tokens} relative to the start of the code snippet.
	 */
	@JsonProperty(FIRST_OFFSET_PROPERTY)
	private final int firstOffset;

	/** Constructor. */
	@JsonCreator
	public CodeResultInfo(@JsonProperty(TEXT_PROPERTY) String text,
			@JsonProperty(FIRST_LINE_PROPERTY) int firstLine, @JsonProperty(FIRST_OFFSET_PROPERTY) int firstOffset) {
		// The tokens and styles lists are not creator parameters. They start empty and are filled
		// through package access after construction.
		this.text = text;
		this.firstLine = firstLine;
		this.firstOffset = firstOffset;
	}

	/**
	 * Returns the code snippet.
	 */
	public String getText() {
		return text;
	}
}
