package com.melnevo.index.quality_report;

import java.io.Serializable;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.melnevo.index.quality_report.slides.MetricBarChartSlide;
import com.melnevo.index.quality_report.slides.ProjectBranchPath;
import com.melnevo.index.quality_report.slides.SlideParametersBase;
import com.melnevo.index.quality_report.slides.TitleSlide;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * A slide of a quality report: the parameters the user chose and the data rendered from them (null until
 * rendered).
 */
@ExportToTypeScript
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "slideType")
@JsonSubTypes({ @JsonSubTypes.Type(value = TitleSlide.class, name = "title"),
		@JsonSubTypes.Type(value = MetricBarChartSlide.class, name = "metric-bar-chart") })
public abstract class ReportSlideBase<P extends SlideParametersBase, R extends Serializable> implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The id of the slide within its report. */
	@JsonProperty("id")
	private String id;

	/** The parameters of the slide. */
	@JsonProperty("slideParameters")
	private P slideParameters;

	/** The rendered data, or null. */
	@JsonProperty("renderData")
	private R renderData;

	/** Constructor. */
	protected ReportSlideBase(P slideParameters) {
		this.slideParameters = slideParameters;
	}

	/** Returns {@link #id}. */
	public String getId() {
		return id;
	}

	/** Sets {@link #id}. */
	public void setId(String id) {
		this.id = id;
	}

	/** Returns {@link #slideParameters}. */
	public P getSlideParameters() {
		return slideParameters;
	}

	/** Drops the rendered data, so the slide is rendered anew. */
	public void resetRenderData() {
		renderData = null;
	}

	/** Marks the slide as draft or not. */
	public void setIsDraft(boolean isDraft) {
		slideParameters.setIsDraft(isDraft);
	}

	/** Points the slide at the new default project where it used the old one. */
	public void overwriteDefaultProjectBranchPath(ProjectBranchPath oldDefault, ProjectBranchPath newDefault) {
		slideParameters.overwriteDefaultProjectBranchPath(oldDefault, newDefault);
	}
}
