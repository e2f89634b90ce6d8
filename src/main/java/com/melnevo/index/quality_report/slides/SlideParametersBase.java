package com.melnevo.index.quality_report.slides;

import java.io.Serializable;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Parameters every slide has: title, comments and whether it is a draft. */
@ExportToTypeScript
public abstract class SlideParametersBase implements Serializable {

	private static final long serialVersionUID = 1L;

	@JsonProperty("slideTitle")
	private String slideTitle;

	@JsonProperty("comments")
	private String comments;

	@JsonProperty("isDraft")
	private boolean isDraft;

	/** Constructor. */
	protected SlideParametersBase(String slideTitle, String comments) {
		this.slideTitle = slideTitle;
		this.comments = comments;
	}

	/** Returns {@link #slideTitle}. */
	public String getSlideTitle() {
		return slideTitle;
	}

	/** Returns {@link #comments}. */
	public String getComments() {
		return comments;
	}

	/** Returns whether the slide is a draft. */
	public boolean slideIsDraft() {
		return isDraft;
	}

	/** Sets whether the slide is a draft. */
	public void setIsDraft(boolean isDraft) {
		this.isDraft = isDraft;
	}

	/** Replaces the old default project by the new one in slides that use a project; others keep theirs. */
	public void overwriteDefaultProjectBranchPath(ProjectBranchPath oldDefault, ProjectBranchPath newDefault) {
		// Slides without a project have nothing to change.
	}
}
