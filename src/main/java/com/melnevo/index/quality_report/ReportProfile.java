package com.melnevo.index.quality_report;

import java.io.Serializable;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.quality_report.slides.ProjectBranchPath;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Settings shared by the slides of a report: default project, threshold profile and time range. */
@ExportToTypeScript
public class ReportProfile implements Serializable {

	private static final long serialVersionUID = 1L;

	@JsonProperty("defaultProjectSetting")
	private final ProjectBranchPath defaultProjectSetting;

	@JsonProperty("thresholdProfileName")
	private final String thresholdProfileName;

	@JsonProperty("baseline")
	private final TimestampWithType baseline;

	@JsonProperty("end")
	private final TimestampWithType end;

	/** Constructor. */
	@JsonCreator
	public ReportProfile(@JsonProperty("defaultProjectSetting") ProjectBranchPath defaultProjectSetting,
			@JsonProperty("thresholdProfileName") String thresholdProfileName,
			@JsonProperty("baseline") TimestampWithType baseline, @JsonProperty("end") TimestampWithType end) {
		this.defaultProjectSetting = defaultProjectSetting;
		this.thresholdProfileName = thresholdProfileName;
		this.baseline = baseline;
		this.end = end;
	}

	/** Returns {@link #defaultProjectSetting}. */
	public ProjectBranchPath getDefaultProjectSetting() {
		return defaultProjectSetting;
	}

	/** Returns {@link #thresholdProfileName}. */
	public String getThresholdProfileName() {
		return thresholdProfileName;
	}

	/** Returns {@link #baseline}. */
	public TimestampWithType getBaselineWithType() {
		return baseline;
	}

	/** Returns {@link #end}. */
	public TimestampWithType getEndWithType() {
		return end;
	}

	/** A point in time and how the user chose it (e.g. a date or a release). */
	@ExportToTypeScript
	public static class TimestampWithType implements Serializable {

		private static final long serialVersionUID = 1L;

		@JsonProperty("type")
		private final String type;

		@JsonProperty("timestamp")
		private final long timestamp;

		/** Constructor. */
		@JsonCreator
		public TimestampWithType(@JsonProperty("type") String type, @JsonProperty("timestamp") long timestamp) {
			this.type = type;
			this.timestamp = timestamp;
		}

		/** Returns {@link #timestamp}. */
		public long getTimestamp() {
			return timestamp;
		}
	}
}
