package org.solmerio.engine.index.analysis.comments;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Base of the comment completeness analyses: the entities that the selector
 * expression selects must have an interface comment right before them (a
 * documentation comment if so required) or, if allowed, as the first token of
 * their body.
 */
public abstract class CommentCompletenessAnalyzerBase {

	/** The languages with comment completeness analysis (those with entity trees). */
	public static final Set<ELanguage> SUPPORTED_LANGUAGES = createSupportedLanguages();

	/** Whether only documentation comments count. */
	private final boolean requireDocComment;

	/** Selects the entities that need a comment. */
	private final String selectorExpression;

	/** Whether a comment at the start of the body counts. */
	private final boolean allowCommentInside;

	/** Constructor. */
	protected CommentCompletenessAnalyzerBase(boolean requireDocComment, String selectorExpression,
			boolean allowCommentInside) {
		this.requireDocComment = requireDocComment;
		this.selectorExpression = selectorExpression;
		this.allowCommentInside = allowCommentInside;
	}

	/** Returns the languages with entity trees. */
	private static Set<ELanguage> createSupportedLanguages() {
		Set<ELanguage> languages = EnumSet.noneOf(ELanguage.class);
		for (ELanguage language : ELanguage.values()) {
			if (ShallowParserFactory.supportsLanguage(language)) {
				languages.add(language);
			}
		}
		return CollectionUtils.asUnmodifiable(languages);
	}

	/**
	 * Analyzes the selected entities of the elements.
	 *
	 * @throws SolmeRioException
	 *             if the selector expression is invalid
	 */
	public void performAnalysis(List<TokenElementInfo> elements) throws SolmeRioException {
		EntitySelector selector = new EntitySelector(selectorExpression);
		for (TokenElementInfo element : elements) {
			if (!SUPPORTED_LANGUAGES.contains(element.getLanguage())) {
				continue;
			}
			startElement(element);
			List<ShallowEntity> entities = element.getShallowEntitiesWithoutPreprocessorTokens();
			if (entities == null) {
				continue;
			}
			for (ShallowEntity entity : ShallowEntityTraversalUtils.listAllEntities(entities)) {
				if (selector.isSelected(entity, element.getLanguage())) {
					analyzeEntity(element, entity, isCommented(entity));
				}
			}
		}
	}

	/** Whether the entity has a (suitable) interface comment. */
	private boolean isCommented(ShallowEntity entity) {
		List<IToken> tokens = entity.getAllTokensOfFile();
		int start = entity.getStartTokenIndex();
		if (start > 0 && isSuitableComment(tokens.get(start - 1))) {
			return true;
		}
		if (!allowCommentInside) {
			return false;
		}
		for (int i = start; i < entity.getEndTokenIndex() - 1; i++) {
			if (tokens.get(i).getType() == ETokenType.LBRACE) {
				return isSuitableComment(tokens.get(i + 1));
			}
		}
		return false;
	}

	/** Whether the token is a comment that documents. */
	private boolean isSuitableComment(IToken token) {
		if (requireDocComment) {
			return token.getType() == ETokenType.DOCUMENTATION_COMMENT;
		}
		return token.getType().getTokenClass() == ETokenClass.COMMENT;
	}

	/** Called before the entities of an element are analyzed. */
	protected void startElement(TokenElementInfo element) {
		// nothing by default
	}

	/** Analyzes one selected entity. */
	protected abstract void analyzeEntity(TokenElementInfo element, ShallowEntity entity, boolean commented);
}
