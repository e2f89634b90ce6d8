package org.solmerio.engine.index.analysis.comments;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;

/** A comment of an element with the kind the classification assigned to it. */
public class ClassifiedComment {

	/** The kinds of comments. */
	public enum ECommentType {
		/** Copyright or licence notice before the code. */
		COPYRIGHT,
		/** Other comment before the code. */
		HEADER,
		/** Documentation of a type, method or attribute directly before it. */
		INTERFACE,
		/** A comment that separates sections. */
		SECTION,
		/** A comment with a task or problem tag. */
		TASK,
		/** Code that was commented out. */
		COMMENTED_OUT_CODE,
		/** Any other comment within the code. */
		INLINE
	}

	/** The comment token. */
	private final IToken token;

	/** The kind. */
	private final ECommentType type;

	/** The text without comment markers. */
	private final String content;

	/** The documented entity of an interface comment, else null. */
	private final @Nullable ShallowEntity commentedEntity;

	/** Constructor. */
	public ClassifiedComment(IToken token, ECommentType type, String content,
			@Nullable ShallowEntity commentedEntity) {
		this.token = token;
		this.type = type;
		this.content = content;
		this.commentedEntity = commentedEntity;
	}

	/** Returns the comment token. */
	public IToken getToken() {
		return token;
	}

	/** Returns the kind. */
	public ECommentType getType() {
		return type;
	}

	/** Returns the text without comment markers. */
	public String getContent() {
		return content;
	}

	/** Returns the documented entity of an interface comment, else null. */
	public @Nullable ShallowEntity getCommentedEntity() {
		return commentedEntity;
	}

	/** Returns the number of lines of the comment. */
	public int getLineCount() {
		return 1 + (int) token.getText().chars().filter(c -> c == '\n').count();
	}

	/** Returns the location of the comment in the element with the given path. */
	public TextRegionLocation getLocation(String uniformPath) {
		return new TextRegionLocation(uniformPath, token.getOffset(), token.getEndOffset() + 1,
				token.getLineNumber() + 1, token.getLineNumber() + getLineCount());
	}
}
