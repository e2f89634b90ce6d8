package org.solmerio.engine.index.analysis.comments;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.LanguageProperties;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.solmerio.engine.index.analysis.comments.ClassifiedComment.ECommentType;
import org.solmerio.engine.index.shared.TokenElementInfo;

/**
 * Classifies the comments of an element: comments before the first code are
 * copyright or header comments, code-like comments are commented-out code,
 * comments right before a type, method or attribute document it, comments with
 * task tags are task comments, separator lines are section comments and all
 * others are inline comments.
 */
public class CommentClassifier {

	/** Copyright or licence notices. */
	private static final Pattern COPYRIGHT = Pattern.compile("(?i)copyright|\\(c\\)|licen[cs]e");

	/** Task and problem tags. */
	private static final Pattern TASK = Pattern.compile("(?i)\\b(TODO|FIXME|HACK)\\b");

	/** Separator lines such as "-----" or "=====". */
	private static final Pattern SECTION = Pattern.compile("(?s)\\s*[-=*#/~_+]{3,}.*|.*[-=*#/~_+]{3,}\\s*");

	/** A line of code. */
	private static final Pattern CODE_LINE = Pattern.compile(
			".*[;{}]\\s*|\\s*(if|for|while|switch|return|else)\\b.*[(;{].*|\\s*[\\w.]+\\s*(=|\\+=|-=)\\s*\\S.*|\\s*[\\w.]+\\(.*\\)\\s*");

	/** The entities a comment right before documents. */
	private static final EnumSet<EShallowEntityType> DOCUMENTED_TYPES = EnumSet.of(EShallowEntityType.TYPE,
			EShallowEntityType.METHOD, EShallowEntityType.ATTRIBUTE);

	/** The language. */
	private final ELanguage language;

	/** Constructor. */
	public CommentClassifier(ELanguage language) {
		this.language = language;
	}

	/** Classifies the comments of the element. */
	public List<ClassifiedComment> classify(TokenElementInfo element) {
		List<ShallowEntity> entities = element.getShallowEntitiesWithoutPreprocessorTokens();
		List<IToken> tokens = element.getTokens();
		Map<Integer, ShallowEntity> entitiesByStart = new HashMap<>();
		if (entities != null && !entities.isEmpty()) {
			tokens = entities.get(0).getAllTokensOfFile();
			for (ShallowEntity entity : ShallowEntityTraversalUtils.listEntitiesOfTypes(entities, DOCUMENTED_TYPES)) {
				entitiesByStart.putIfAbsent(entity.getStartTokenIndex(), entity);
			}
		}

		List<ClassifiedComment> comments = new ArrayList<>();
		boolean codeSeen = false;
		for (int i = 0; i < tokens.size(); i++) {
			IToken token = tokens.get(i);
			if (token.getType().getTokenClass() != ETokenClass.COMMENT) {
				codeSeen |= !token.getType().isSynthetic();
				continue;
			}
			String content = LanguageProperties.of(language).getCommentContent(token.getText());
			ShallowEntity nextEntity = entitiesByStart.get(nextCodeTokenIndex(tokens, i));
			comments.add(classify(token, content, codeSeen, nextEntity));
		}
		return comments;
	}

	/** Classifies one comment. */
	private static ClassifiedComment classify(IToken token, String content, boolean codeSeen,
			ShallowEntity nextEntity) {
		boolean documentation = token.getType() == ETokenType.DOCUMENTATION_COMMENT;
		if (!codeSeen && !(documentation && nextEntity != null)) {
			ECommentType type = COPYRIGHT.matcher(content).find() ? ECommentType.COPYRIGHT : ECommentType.HEADER;
			return new ClassifiedComment(token, type, content, null);
		}
		if (!documentation && isCode(content)) {
			return new ClassifiedComment(token, ECommentType.COMMENTED_OUT_CODE, content, null);
		}
		if (nextEntity != null) {
			return new ClassifiedComment(token, ECommentType.INTERFACE, content, nextEntity);
		}
		if (TASK.matcher(content).find()) {
			return new ClassifiedComment(token, ECommentType.TASK, content, null);
		}
		if (SECTION.matcher(content).matches()) {
			return new ClassifiedComment(token, ECommentType.SECTION, content, null);
		}
		return new ClassifiedComment(token, ECommentType.INLINE, content, null);
	}

	/** Returns the index of the next token after i that is no comment (or the token count). */
	private static int nextCodeTokenIndex(List<IToken> tokens, int i) {
		int next = i + 1;
		while (next < tokens.size() && tokens.get(next).getType().getTokenClass() == ETokenClass.COMMENT) {
			next++;
		}
		return next;
	}

	/** Whether at least half of the non-empty lines of the content look like code. */
	/* package */ static boolean isCode(String content) {
		int lines = 0;
		int codeLines = 0;
		for (String line : content.split("\\R")) {
			if (line.isBlank()) {
				continue;
			}
			lines++;
			if (CODE_LINE.matcher(line).matches()) {
				codeLines++;
			}
		}
		return lines > 0 && 2 * codeLines >= lines;
	}
}
