package org.solmerio.engine.index.analysis.comments;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;

import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.analysis.comments.ClassifiedComment.ECommentType;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.text.identifier.EStopWords;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.enums.EnumUtils;

/**
 * Base of the analyses that create findings for classified comments: each
 * classified comment of the analyzed elements is handed to
 * {@link #analyzeComment}.
 */
public abstract class CommentClassificationAnalysisBase {

	/** The comment classifiers of the supported languages. */
	public static final Map<ELanguage, CommentClassifier> CLASSIFIERS = createClassifiers();

	/** The finding category of comment findings. */
	protected static final String COMMENTS_CATEGORY = CommentAnalysis.COMMENTS_FINDING_CATEGORY;

	/** The findings by path. */
	private final ListMap<String, IndexFinding> findings = new ListMap<>();

	/** Creates a classifier for each language with entity trees. */
	private static Map<ELanguage, CommentClassifier> createClassifiers() {
		Map<ELanguage, CommentClassifier> classifiers = new EnumMap<>(ELanguage.class);
		for (ELanguage language : ELanguage.values()) {
			if (ShallowParserFactory.supportsLanguage(language)) {
				classifiers.put(language, new CommentClassifier(language));
			}
		}
		return CollectionUtils.asUnmodifiable(classifiers);
	}

	/** Returns the languages with comment classification. */
	public static Set<ELanguage> getSupportedLanguages() {
		return CLASSIFIERS.keySet();
	}

	/** Whether the language has comment classification. */
	public static boolean isSupportedLanguage(ELanguage language) {
		return CLASSIFIERS.containsKey(language);
	}

	/** Whether the language with the given (enum) name has comment classification. */
	public static boolean isSupportedLanguage(String language) {
		ELanguage parsed = EnumUtils.valueOfIgnoreCase(ELanguage.class, language);
		return parsed != null && isSupportedLanguage(parsed);
	}

	/** Analyzes the classified comments of the elements. */
	public void performAnalysis(List<TokenElementInfo> elements, CommentClassificationCache classificationCache) {
		for (TokenElementInfo element : elements) {
			for (ClassifiedComment comment : classificationCache.getClassifiedComments(element)) {
				analyzeComment(element, comment);
			}
		}
	}

	/** Analyzes one comment of the element. */
	protected abstract void analyzeComment(TokenElementInfo element, ClassifiedComment comment);

	/** Adds a finding for the comment. */
	protected void addFinding(TokenElementInfo element, ClassifiedComment comment, String group, String message) {
		findings.add(element.getUniformPath(), new IndexFinding(group, COMMENTS_CATEGORY, message,
				comment.getLocation(element.getUniformPath())));
	}

	/** Whether the comment is of one of the given kinds. */
	protected static boolean isOfType(ClassifiedComment comment, ECommentType... types) {
		for (ECommentType type : types) {
			if (comment.getType() == type) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the words of the text in lower case: split at non-letters and at
	 * camel case humps, stop words left out.
	 */
	protected static Set<String> getWords(String text) {
		Set<String> words = new LinkedHashSet<>();
		for (String part : text.split("[^\\p{L}\\p{N}]+|(?<=\\p{Ll})(?=\\p{Lu})")) {
			String word = part.toLowerCase(Locale.ROOT);
			if (!word.isEmpty() && !EStopWords.isAnyStopWord(word)) {
				words.add(word);
			}
		}
		return words;
	}

	/** Returns the words of the comment's entity name, or none if it has no name. */
	protected static Set<String> getEntityNameWords(ClassifiedComment comment) {
		if (comment.getCommentedEntity() == null || comment.getCommentedEntity().getName() == null) {
			return Set.of();
		}
		return getWords(comment.getCommentedEntity().getName());
	}

	/** Returns the findings by path. */
	public ListMap<String, IndexFinding> getFindings() {
		return findings;
	}
}
