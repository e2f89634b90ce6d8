/*
 * Request body for slide rendering that pairs the slide-specific parameters with the report
 * profile of the containing report; Jackson builds it through the annotated constructor, and it is
 * marked for TypeScript export.
 */
package com.melnevo.service.reports.slides;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.quality_report.ReportProfile;
import com.melnevo.index.quality_report.slides.SlideParametersBase;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

@ExportToTypeScript
public class SlideRenderRequestContent<T extends SlideParametersBase> {
	@JsonProperty("parameters")
	private T parameters;

	@JsonProperty("reportProfile")
	private ReportProfile reportProfile;

	/**
	 * Jackson passes each JSON property to the matching argument; a property missing from the body
	 * arrives as null.
	 */
	@JsonCreator
	public SlideRenderRequestContent(@JsonProperty("parameters") T parameters,
			@JsonProperty("reportProfile") ReportProfile reportProfile) {
		this.parameters = parameters;
		this.reportProfile = reportProfile;
	}

	/** Return the parameters of the particular slide. */
	public T getParameters() {
		return parameters;
	}

	/** Return the report profile for the report which contains the slide. */
	public ReportProfile getReportProfile() {
		return reportProfile;
	}

	public void setParameters(T parameters) {
		this.parameters = parameters;
	}


	public void setReportProfile(ReportProfile reportProfile) {
		this.reportProfile = reportProfile;
	}

}
