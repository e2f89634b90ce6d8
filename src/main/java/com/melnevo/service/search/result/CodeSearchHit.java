/*
 * Turns a code search hit into a displayable snippet result. It looks up the file's indexed text
 * and tokens by the source's uniform path and picks a line range: for code hits, the lines from
 * the first to the last hit; otherwise a fixed block at the top of the file. Two context lines are
 * added on each side of that range. It then builds a CodeResultInfo from that text slice, with
 * scanner tokens shifted so their offsets start at the snippet. Null is returned when the file has
 * no indexed element or the range ends before the first hit line.
 */
package com.melnevo.service.search.result;

import com.melnevo.index.search.ESearchTokenSourceType;
import com.melnevo.index.search.SearchSource;
import com.melnevo.index.search.SearchToken;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.solmerio.engine.index.resource.FormattedTokenElementInfo;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/** A search hit that is a snippet from a code file. */
public class CodeSearchHit extends SearchHitBase {

	/** The number of lines (including context) shown for hits that are not in the code. */
	private static final int NUM_LINES_FOR_PATH_HITS = 10;

	/** The number of context lines shown above and below the hits. */
	private static final int CONTEXT_LINES = 2;

	/**
	 * Supplies each file's filtered text, language and scanner tokens, keyed by uniform path.
	 */
	private final TokenElementIndex tokenElementIndex;

	/** Creates a new search hit based on the given {@code source} and {@code tokens}. */
	public CodeSearchHit(SearchSource source, List<SearchToken> tokens, PublicProjectId project,
			TokenElementIndex tokenElementIndex) {
		super(source, tokens, project);
		this.tokenElementIndex = tokenElementIndex;
	}

	@Override
	public SearchResult createSearchResult() throws StorageException {
		String uniformPath = source.getSourceName();
		TokenElementInfo element = tokenElementIndex.getValue(uniformPath);
		// Callers must accept a null result when the path has no indexed element.
		if (element == null) {
			return null;
		}

		// Only the first token's source type decides the mode, so the token list must not be
		// empty; non-code (path) hits get no hit locations.
		boolean isCodeHit = tokens.get(0).getSourceType() == ESearchTokenSourceType.CODE;
		LineOffsetConverter converter = new LineOffsetConverter(element.getFilteredText());

		int minLine = 1;
		int maxLine = NUM_LINES_FOR_PATH_HITS - CONTEXT_LINES;

		if (isCodeHit) {
			// The smallest and largest token offsets are mapped to their line numbers; the token
			// order in the list does not matter.
			minLine = converter.getLine(Collections.min(tokens, Comparator.comparingInt(SearchToken::getOffset))
					.getOffset());
			maxLine = converter.getLine(Collections.max(tokens, Comparator.comparingInt(SearchToken::getOffset))
					.getOffset());
		}

		int startLine = Math.max(1, minLine - CONTEXT_LINES);
		int endLine = Math.min(converter.getLineCount(), maxLine + CONTEXT_LINES);

		// This happens when the file has fewer lines than the first hit line.
		if (endLine < minLine) {
			return null;
		}

		SearchResult searchResult = buildSearchResult(element, converter, startLine, endLine);
		// This is the first hit's line (1 for path hits), not the snippet's first line.
		searchResult.setFirstSearchHitLine(minLine);

		if (isCodeHit) {
			for (SearchToken token : tokens) {
				// Hit offsets are the tokens' positions in the whole filtered text; the snippet's
				// start travels separately as CodeResultInfo's firstOffset.
				searchResult.addHit(new SearchHitLocation(token.getOffset(), token.getText()
						.length()));
			}
		}

		return searchResult;
	}

	private SearchResult buildSearchResult(TokenElementInfo element, LineOffsetConverter converter,
			int startLine, int endLine) {
		SearchResult searchResult = new SearchResult(UniformPathUtils.getElementName(element.getUniformPath()),
				element.getUniformPath(), project);

		int startOffset = converter.getOffset(startLine);
		int endOffset = converter.getOffset(endLine + 1) - 1;

		CodeResultInfo codeInfo = new CodeResultInfo(element.getFilteredText().substring(startOffset, endOffset),
				startLine, startOffset);

		// The filter keeps every token that overlaps the snippet range, including tokens that
		// cross its edges.
		FormattedTokenElementInfo.insertScannerTokens(element.getLanguage(),
				CollectionUtils.filter(element.getTokens(),
						token -> token.getEndOffset() >= startOffset && token.getOffset() <= endOffset),
				codeInfo.tokens, codeInfo.styles, Collections.emptyList());
		// Make the begin and end offsets of each token relative to the snippet start
		for (int i = 0; i < codeInfo.tokens.size(); i += 3) {
			// Clamping at 0 covers tokens that begin before the snippet; a token spanning 95 to
			// 110 with startOffset 100 becomes 0 to 10.
			codeInfo.tokens.set(i, Math.max(0, codeInfo.tokens.get(i) - startOffset));
			codeInfo.tokens.set(i + 1, Math.max(0, codeInfo.tokens.get(i + 1) - startOffset));
		}

		searchResult.addInfo(codeInfo);
		return searchResult;
	}
}
