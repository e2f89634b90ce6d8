package org.solmerio.engine.index.repository;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.date.DateTimeUtils;

/**
 * Exception that indicates an error when resolving a commit.
 */
public class CommitResolutionException extends Exception {

	/**
	 * Use this constructor when the exception wraps another (possibly {@code null}) exception.
	 */
	public CommitResolutionException(CommitDescriptor commit, @Nullable Exception e) {
		// The commit must not be null, since its timestamp is read. The message shows the commit
		// and its UI-formatted time.
		super("Failed to resolve commit '%s' at %s."
				.formatted(commit, DateTimeUtils.getUiFormattedDateString(commit.getTimestamp())), e);
	}

	/**
	 * Use this constructor when the exception is just thrown, i.e. not wrapping another exception.
	 */
	public CommitResolutionException(CommitDescriptor commit) {
		// No cause is attached.
		this(commit, null);
	}

}
