/*
 * Holds the metric bar chart slide type, which ReportSlideBase registers under the JSON name
 * "metric-bar-chart". Its parameters add a project-branch-path and a list of metric names to the
 * title and comments kept by SlideParametersBase. Its render data holds a title, one
 * SingleMetricResult per metric and the comments. When the report's default project changes,
 * ReportSlideBase forwards the old and new defaults to the parameters, which may repoint the
 * slide.
 */
package com.melnevo.index.quality_report.slides;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.metrics.assessment.MetricAssessment;
import com.melnevo.index.quality_report.ReportSlideBase;

import org.solmerio.engine.index.resource.metrics.values.MetricValueBase;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** A slide that shows metric values at the report's baseline and end as bars. */
@ExportToTypeScript
public class MetricBarChartSlide
		extends ReportSlideBase<MetricBarChartSlide.MetricBarChartSlideParameters, MetricBarChartSlide.MetricBarChartSlideResult> {

	private static final long serialVersionUID = 1L;

	/** Creates an empty slide. */
	public MetricBarChartSlide() {
		// The project-branch-path starts as null, so the default-project rewrite skips the slide
		// until one is set; the metric list is a modifiable ArrayList.
		this(new MetricBarChartSlideParameters(null, null, null, new ArrayList<>()));
	}

	/** For deserialization. */
	@JsonCreator
	public MetricBarChartSlide(@JsonProperty("slideParameters") MetricBarChartSlideParameters parameters) {
		// Only the parameters go through the constructor; the id and render data are left to the
		// annotated fields of the base class.
		super(parameters);
	}

	/** Parameters: the project, branch and path and the metrics to show. */
	@ExportToTypeScript
	public static class MetricBarChartSlideParameters extends SlideParametersBase {

		private static final long serialVersionUID = 1L;

		@JsonProperty("projectBranchPath")
		private ProjectBranchPath projectBranchPath;

		@JsonProperty("metricNames")
		private final List<String> metricNames;

		/** Constructor. */
		@JsonCreator
		public MetricBarChartSlideParameters(@JsonProperty("slideTitle") String slideTitle,
				@JsonProperty("comments") String comments,
				@JsonProperty("projectBranchPath") ProjectBranchPath projectBranchPath,
				@JsonProperty("metricNames") List<String> metricNames) {
			super(slideTitle, comments);
			this.projectBranchPath = projectBranchPath;
			this.metricNames = metricNames;
		}

		/** Returns {@link #projectBranchPath}. */
		public ProjectBranchPath getProjectBranchPath() {
			return projectBranchPath;
		}

		/** Returns {@link #metricNames}. */
		public List<String> getMetricNames() {
			return metricNames;
		}

		@Override
		public void overwriteDefaultProjectBranchPath(ProjectBranchPath oldDefault, ProjectBranchPath newDefault) {
			// Only the project ids are compared; the old default's branch is never checked. For
			// example, a slide on project A, branch "dev", path "src/", with old default A and new
			// default B on "main", ends up on B, "main", "src/". A slide on any other project is
			// left alone.
			if (projectBranchPath != null && oldDefault != null
					&& projectBranchPath.getProjectId().equals(oldDefault.getProjectId())) {
				projectBranchPath = new ProjectBranchPath(newDefault.getProjectId(), newDefault.getBranch(),
						projectBranchPath.getPath());
			}
		}
	}

	/** The rendered slide: title, one result per metric and the comments. */
	@ExportToTypeScript
	public static class MetricBarChartSlideResult implements Serializable {

		private static final long serialVersionUID = 1L;

		@JsonProperty("title")
		private final String title;

		@JsonProperty("metricResults")
		private final List<SingleMetricResult> metricResults;

		@JsonProperty("comments")
		private final String comments;

		/** Constructor. */
		@JsonCreator
		public MetricBarChartSlideResult(@JsonProperty("title") String title,
				@JsonProperty("metricResults") List<SingleMetricResult> metricResults,
				@JsonProperty("comments") String comments) {
			this.title = title;
			this.metricResults = metricResults;
			this.comments = comments;
		}
	}

	/** The values of one metric at baseline and end, with its assessment at the end. */
	@ExportToTypeScript
	public static class SingleMetricResult implements Serializable {

		private static final long serialVersionUID = 1L;

		@JsonProperty("metricName")
		private final String metricName;

		@JsonProperty("baselineValue")
		private final MetricValueBase<?> baselineValue;

		@JsonProperty("endValue")
		private final MetricValueBase<?> endValue;

		@JsonProperty("assessment")
		private final MetricAssessment assessment;

		/** Constructor. */
		@JsonCreator
		public SingleMetricResult(@JsonProperty("metricName") String metricName,
				@JsonProperty("baselineValue") MetricValueBase<?> baselineValue,
				@JsonProperty("endValue") MetricValueBase<?> endValue,
				@JsonProperty("assessment") MetricAssessment assessment) {
			this.metricName = metricName;
			this.baselineValue = baselineValue;
			this.endValue = endValue;
			this.assessment = assessment;
		}
	}
}
