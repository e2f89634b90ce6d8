package com.melnevo.index.report.generic;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.LinkedHashMap;
import java.util.Map;

import org.solmerio.engine.service.api.util.IExternalUploadRequestPart;

/**
 * A non-code metric, i.e. a metric for an artifact that is no code file (such as a build or a test suite), given by a
 * path in the metric hierarchy. It carries a textual content, a time, a count and an assessment (numbers of elements
 * by traffic light color).
 */
public class NonCodeMetricsEntry implements IExternalUploadRequestPart {

	/** The path of the entry, e.g. "Builds/Nightly". */
	@JsonProperty("path")
	private final String path;

	/** The textual content. */
	@JsonProperty("content")
	private final String content;

	/** The time, e.g. a duration in seconds. */
	@JsonProperty("time")
	private final double time;

	/** The count. */
	@JsonProperty("count")
	private final double count;

	/** The assessment: counts by traffic light color name. */
	@JsonProperty("assessment")
	private final Map<String, Integer> assessment;

	/** Constructor. */
	@JsonCreator
	public NonCodeMetricsEntry(@JsonProperty("path") String path, @JsonProperty("content") String content,
			@JsonProperty("time") double time, @JsonProperty("count") double count,
			@JsonProperty("assessment") Map<String, Integer> assessment) {
		this.path = path;
		this.content = content;
		this.time = time;
		this.count = count;
		this.assessment = assessment == null ? new LinkedHashMap<>() : assessment;
	}

	/** @see #path */
	public String getPath() {
		return path;
	}

	/** @see #content */
	public String getContent() {
		return content;
	}

	/** @see #time */
	public double getTime() {
		return time;
	}

	/** @see #count */
	public double getCount() {
		return count;
	}

	/** @see #assessment */
	public Map<String, Integer> getAssessment() {
		return assessment;
	}
}
