package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.quality_report.ReportProfile;
import com.melnevo.index.quality_report.ReportSlideBase;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** The first slide of a report: its name and the project it reports on. */
@ExportToTypeScript
public class TitleSlide extends ReportSlideBase<TitleSlide.TitleSlideParameters, String> {

	private static final long serialVersionUID = 1L;

	/** Creates the title slide of a new report. */
	public TitleSlide(String reportName, ReportProfile reportProfile, String projectName) {
		super(new TitleSlideParameters(reportName, projectName));
	}

	/** For deserialization. */
	@JsonCreator
	public TitleSlide(@JsonProperty("slideParameters") TitleSlideParameters parameters) {
		super(parameters);
	}

	/** Parameters of the title slide. */
	@ExportToTypeScript
	public static class TitleSlideParameters extends SlideParametersBase {

		private static final long serialVersionUID = 1L;

		/** Name of the reported project. */
		@JsonProperty("projectName")
		private final String projectName;

		/** Constructor. */
		@JsonCreator
		public TitleSlideParameters(@JsonProperty("slideTitle") String slideTitle,
				@JsonProperty("projectName") String projectName) {
			super(slideTitle, null);
			this.projectName = projectName;
		}
	}
}
