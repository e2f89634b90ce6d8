package org.solmerio.engine.index.analysis;

import eu.galriro.check.framework.preprocessor.IPreprocessor;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.pattern.PatternList;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.collections.ListMap;

/**
 * Searches the tokens of elements (optionally only those of some token classes)
 * for patterns and creates a finding for each token with a match that no
 * exclusion pattern finds. The message is the given one or else the matched
 * text.
 */
public class SourceCodeSearchFindingAnalyzer {

	/** Creates the preprocessor for an element, applied to its tokens before the search. */
	private final Function<TokenElementInfo, IPreprocessor> preprocessorFactory;

	/** The patterns searched for. */
	private final PatternList patterns;

	/** Matches found by any of these are ignored. */
	private final PatternList exclusionPatterns;

	/** The finding group. */
	private final String findingGroup;

	/** The finding category. */
	private final String findingCategory;

	/** The message of findings or null to use the matched text. */
	private final @Nullable String findingMessage;

	/** The token classes searched (all if empty). */
	private final Set<ETokenClass> tokenClasses = EnumSet.noneOf(ETokenClass.class);

	/** The findings by path. */
	private final ListMap<String, IndexFinding> findings = new ListMap<>();

	/** Constructor. */
	public SourceCodeSearchFindingAnalyzer(Function<TokenElementInfo, IPreprocessor> preprocessorFactory,
			PatternList patterns, PatternList exclusionPatterns, String findingGroup, String findingCategory,
			@Nullable String findingMessage) {
		this.preprocessorFactory = preprocessorFactory;
		this.patterns = patterns;
		this.exclusionPatterns = exclusionPatterns;
		this.findingGroup = findingGroup;
		this.findingCategory = findingCategory;
		this.findingMessage = findingMessage;
	}

	/** Restricts the search to tokens of the given class (together with other added classes). */
	public void addTokenClass(ETokenClass tokenClass) {
		tokenClasses.add(tokenClass);
	}

	/** Searches the elements. */
	public void process(List<TokenElementInfo> elements) {
		for (TokenElementInfo element : elements) {
			String uniformPath = element.getUniformPath();
			List<IToken> tokens = preprocessorFactory.apply(element).preprocess(uniformPath, element.getTokens());
			for (IToken token : tokens) {
				if (tokenClasses.isEmpty() || tokenClasses.contains(token.getType().getTokenClass())) {
					searchToken(uniformPath, token);
				}
			}
		}
	}

	/** Searches one token and adds a finding for the first match. */
	private void searchToken(String uniformPath, IToken token) {
		for (Pattern pattern : patterns) {
			Matcher matcher = pattern.matcher(token.getText());
			while (matcher.find()) {
				String match = matcher.group().trim();
				if (exclusionPatterns.findsAnyIn(match)) {
					continue;
				}
				int endLine = token.getLineNumber() + 1 + (int) token.getText().chars().filter(c -> c == '\n').count();
				String message = findingMessage;
				if (message == null) {
					message = match;
				}
				findings.add(uniformPath, new IndexFinding(findingGroup, findingCategory, message,
						new TextRegionLocation(uniformPath, token.getOffset(), token.getEndOffset() + 1,
								token.getLineNumber() + 1, endLine)));
				return;
			}
		}
	}

	/** Returns the findings by path. */
	public ListMap<String, IndexFinding> getFindings() {
		return findings;
	}

	/**
	 * Combines runs of tokens of the given types on consecutive lines (such as
	 * adjacent line comments) into one token each, so that a match may span them.
	 */
	public static class MultilineTokenCombiner implements IPreprocessor {

		/** The token types combined. */
		private final EnumSet<ETokenType> combinedTypes;

		/** The text of the element, from which the combined token texts are cut. */
		private final String text;

		/** Constructor. */
		public MultilineTokenCombiner(TokenElementInfo element, EnumSet<ETokenType> combinedTypes) {
			this.combinedTypes = combinedTypes;
			this.text = element.getText();
		}

		@Override
		public List<IToken> preprocess(String uniformPath, List<IToken> tokens) {
			List<IToken> result = new ArrayList<>();
			IToken run = null;
			for (IToken token : tokens) {
				if (run != null && combinedTypes.contains(token.getType()) && token.getType() == run.getType()
						&& token.getLineNumber() == lastLine(run) + 1) {
					run = combine(run, token);
					continue;
				}
				if (run != null) {
					result.add(run);
				}
				run = token;
			}
			if (run != null) {
				result.add(run);
			}
			return result;
		}

		/** Returns the combination of the two tokens, with the text between them. */
		private IToken combine(IToken first, IToken second) {
			String combinedText;
			if (second.getEndOffset() < text.length()) {
				combinedText = text.substring(first.getOffset(), second.getEndOffset() + 1);
			} else {
				combinedText = first.getText() + "\n" + second.getText();
			}
			return first.newToken(first.getType(), first.getOffset(), first.getLineNumber(), combinedText,
					first.getOriginId());
		}

		/** Returns the last line of the token. */
		private static int lastLine(IToken token) {
			return token.getLineNumber() + (int) token.getText().chars().filter(c -> c == '\n').count();
		}
	}
}
