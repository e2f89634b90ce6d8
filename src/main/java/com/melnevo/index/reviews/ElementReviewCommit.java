package com.melnevo.index.reviews;

import java.io.Serializable;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** A review status uploaded by a user for an element, at the commit of the upload. */
public class ElementReviewCommit implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The status of the review of an element. */
	@ExportToTypeScript
	public enum EReviewStatus {

		/** No review was recorded. */
		NONE,

		/** The element was reviewed and accepted. */
		REVIEWED,

		/** The review asks for rework of the element. */
		REWORK,

		/** The element changed in a way that needs a new review. */
		UNREVIEWED_CHANGES
	}

	/** The commit of the upload. */
	private final CommitDescriptor commit;

	/** The name of the user who uploaded the status. */
	private final String user;

	/** The uniform path of the reviewed element. */
	private final String uniformPath;

	/** The uploaded status. */
	private final EReviewStatus reviewStatus;

	/** Constructor. */
	public ElementReviewCommit(CommitDescriptor commit, String user, String uniformPath, EReviewStatus reviewStatus) {
		this.commit = commit;
		this.user = user;
		this.uniformPath = uniformPath;
		this.reviewStatus = reviewStatus;
	}

	/** @see #commit */
	public CommitDescriptor getCommit() {
		return commit;
	}

	/** @see #user */
	public String getUser() {
		return user;
	}

	/** @see #uniformPath */
	public String getUniformPath() {
		return uniformPath;
	}

	/** @see #reviewStatus */
	public EReviewStatus getReviewStatus() {
		return reviewStatus;
	}
}
