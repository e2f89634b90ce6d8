package org.solmerio.engine.service.logs;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Contains the frequency of multiple {@link LogIndexBase.EIndexLogLevel}s.
 */
@ExportToTypeScript
public class ProjectLogLevelFrequencies {

	/**
	 * The project name
	 */
	@JsonProperty("project")
	public final String project;

	/**
	 * The info frequencies
	 */
	@JsonProperty("info")
	public final int info;

	/**
	 * The warning frequencies
	 */
	@JsonProperty("warn")
	public final int warn;

	/**
	 * The error frequencies
	 */
	@JsonProperty("error")
	public final int error;

	/**
	 * Constructor
	 */
	public ProjectLogLevelFrequencies(String project, int[] frequencies) {
		this.project = project;
		// The array is indexed by enum ordinal, so it must be longer than the largest of these
		// ordinals. Other levels in the array are ignored, and reordering the enum changes which
		// counts land where.
		this.info = frequencies[LogIndexBase.EIndexLogLevel.INFO.ordinal()];
		this.warn = frequencies[LogIndexBase.EIndexLogLevel.WARN.ordinal()];
		// failed runs (FATAL) count among the errors, as the error lists show them
		this.error = frequencies[LogIndexBase.EIndexLogLevel.ERROR.ordinal()]
				+ frequencies[LogIndexBase.EIndexLogLevel.FATAL.ordinal()];
	}

	/**
	 * Creates a new object with the given frequencies.
	 */
	private ProjectLogLevelFrequencies(String project, int info, int warn, int error) {
		this.project = project;
		this.info = info;
		this.warn = warn;
		this.error = error;
	}

	/**
	 * Merges two {@link ProjectLogLevelFrequencies}. The two objects must belong to the same project
	 * and must not be null.
	 */
	public static ProjectLogLevelFrequencies merge(ProjectLogLevelFrequencies frequency1, ProjectLogLevelFrequencies frequency2) {
		// Both arguments must be non-null, and a null project in frequency1 throws. The counts are
		// summed field by field into a new object, leaving both inputs unchanged.
		CCSMAssert.isTrue(frequency1.project.equals(frequency2.project), "Frequencies must match!");
		return new ProjectLogLevelFrequencies(frequency1.project, frequency1.info + frequency2.info, frequency1.warn + frequency2.warn, frequency1.error + frequency2.error);
	}

}
