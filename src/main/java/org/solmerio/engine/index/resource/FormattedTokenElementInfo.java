package org.solmerio.engine.index.resource;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.solmerio.engine.index.issue_reference.IssueReference;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.resource.text.filter.base.Deletion;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A {@link TokenElementInfo} prepared for display: the tokens of the text with their styles and the links from tokens
 * to other code (as offsets into the unfiltered text), the extended resource types of the element and the references
 * to issues found in it.
 */
public class FormattedTokenElementInfo extends TokenElementInfo {

	private static final long serialVersionUID = 1L;

	/** The token classes that get no style. */
	private static final Set<ETokenClass> UNSTYLED_TOKEN_CLASSES = EnumSet.of(ETokenClass.WHITESPACE,
			ETokenClass.SYNTHETIC);

	/**
	 * The styled tokens as a flattened list of the form [begin_offset, end_offset, style_index, ...]; the end offset
	 * is exclusive and the style index points into {@link #styles}.
	 */
	@JsonProperty("formattedTokens")
	private final List<Integer> formattedTokens = new ArrayList<>();

	/** The styles of the tokens. */
	@JsonProperty("styles")
	private final List<TokenStyle> styles = new ArrayList<>();

	/** The extended resource types of the element (e.g. test code). */
	@JsonProperty("extendedResourceTypes")
	private final Set<EExtendedResourceType> extendedResourceTypes;

	/** The links from tokens to the places in the code they refer to (e.g. a call to its method's declaration). */
	@JsonProperty("codeLinks")
	private final List<CodeLink> codeLinks = new ArrayList<>();

	/** The references to issues and specification items in the text. */
	@JsonProperty("issueReferences")
	private final List<IssueReference> issueReferences = new ArrayList<>();

	/** Constructor. */
	public FormattedTokenElementInfo(TokenElementInfo element, Set<EExtendedResourceType> extendedResourceTypes) {
		super(element);
		this.extendedResourceTypes = EnumSet.noneOf(EExtendedResourceType.class);
		this.extendedResourceTypes.addAll(extendedResourceTypes);
		insertScannerTokens(element.getLanguage(), element.getTokens(), formattedTokens, styles,
				element.getFilterDeletions());
	}

	/** Adds a link from the token (of this element) to the given line of the element with the uniform path. */
	public void addCodeLink(IToken token, String targetUniformPath, int targetLine) {
		StringOffsetTransformer transformer = new StringOffsetTransformer(getFilterDeletions());
		codeLinks.add(new CodeLink(transformer.getUnfilteredOffset(token.getOffset()),
				transformer.getUnfilteredOffset(token.getEndOffset()) + 1, targetUniformPath, targetLine, null));
	}

	/** Adds a link from the token (of this element) to an element (e.g. a Simulink block) of another file. */
	public void addCodeLink(IToken token, String targetUniformPath, String targetElementId) {
		StringOffsetTransformer transformer = new StringOffsetTransformer(getFilterDeletions());
		codeLinks.add(new CodeLink(transformer.getUnfilteredOffset(token.getOffset()),
				transformer.getUnfilteredOffset(token.getEndOffset()) + 1, targetUniformPath, 0, targetElementId));
	}

	/** Adds the references to issues found in the text. */
	public void addIssueReferencesIntoFormattedTokens(List<IssueReference> references) {
		issueReferences.addAll(references);
	}

	/**
	 * Appends the styled tokens of a language's scanner tokens to the flattened token list (see
	 * {@link #formattedTokens}) and their styles to the style list. The tokens' offsets refer to the text after the
	 * given deletions were applied; they are mapped back to the unfiltered text.
	 */
	public static void insertScannerTokens(ELanguage language, List<IToken> tokens,
			List<Integer> tokenOffsetsAndStyles, List<TokenStyle> styles, List<Deletion> filterDeletions) {
		StringOffsetTransformer transformer = new StringOffsetTransformer(filterDeletions);
		for (IToken token : tokens) {
			if (token == null || UNSTYLED_TOKEN_CLASSES.contains(token.getType().getTokenClass())) {
				continue;
			}
			TokenStyle style = new TokenStyle(token.getType().getTokenClass().name().toLowerCase());
			int styleIndex = styles.indexOf(style);
			if (styleIndex < 0) {
				styleIndex = styles.size();
				styles.add(style);
			}
			tokenOffsetsAndStyles.add(transformer.getUnfilteredOffset(token.getOffset()));
			tokenOffsetsAndStyles.add(transformer.getUnfilteredOffset(token.getEndOffset()) + 1);
			tokenOffsetsAndStyles.add(styleIndex);
		}
	}

	/**
	 * A link from a range of the unfiltered text (end offset exclusive) to a line (1-based) of an element, or to an
	 * element within it (<code>targetElementId</code>, else <code>null</code>).
	 */
	public record CodeLink(@JsonProperty("startOffset") int startOffset, @JsonProperty("endOffset") int endOffset,
			@JsonProperty("targetUniformPath") String targetUniformPath, @JsonProperty("targetLine") int targetLine,
			@JsonProperty("targetElementId") String targetElementId)
			implements Serializable {
	}

	/** The display style of a token, named after its token class (e.g. "keyword" or "comment"). */
	public static class TokenStyle implements Serializable {

		private static final long serialVersionUID = 1L;

		/** The name of the style. */
		@JsonProperty("name")
		private final String name;

		/** Constructor. */
		@JsonCreator
		public TokenStyle(@JsonProperty("name") String name) {
			this.name = name;
		}

		/** Returns the name of the style. */
		public String getName() {
			return name;
		}

		@Override
		public boolean equals(Object other) {
			return other instanceof TokenStyle style && Objects.equals(name, style.name);
		}

		@Override
		public int hashCode() {
			return Objects.hashCode(name);
		}
	}
}
