/*
 * Holds a file's uniform path together with its source lines of code and clone coverage as a
 * JSON-serializable value, built from a metric directory index through the create factories.
 */
package com.melnevo.service.audit;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Main information of a code file.
 */
@ExportToTypeScript
public class CodeFileInfo {

	/**
	 * The property names are shared by the field annotations and the creator's parameters, so
	 * written and read JSON use the same keys.
	 */
	private static final String UNIFORM_PATH_PROPERTY = "uniformPath";
	private static final String SOURCE_LINES_OF_CODE_PROPERTY = "sourceLinesOfCode";
	private static final String CLONE_COVERAGE_PROPERTY = "cloneCoverage";

	@JsonProperty(UNIFORM_PATH_PROPERTY)
	private final String uniformPath;

	@JsonProperty(SOURCE_LINES_OF_CODE_PROPERTY)
	private final int sourceLinesOfCode;

	@JsonProperty(CLONE_COVERAGE_PROPERTY)
	private final int cloneCoverage;

	@JsonCreator
	public CodeFileInfo(
			@JsonProperty(UNIFORM_PATH_PROPERTY) String uniformPath,
			@JsonProperty(SOURCE_LINES_OF_CODE_PROPERTY) int sourceLinesOfCode,
			@JsonProperty(CLONE_COVERAGE_PROPERTY) int cloneCoverage) {
		this.uniformPath = uniformPath;
		this.sourceLinesOfCode = sourceLinesOfCode;
		this.cloneCoverage = cloneCoverage;
	}

	public static CodeFileInfo create(UniformPath path, MetricDirectoryIndex metricDirectoryIndex,
			MetricDirectorySchema schema) throws StorageException {
		// Delegates with the path's string form, which is also the form that gets stored.
		return create(path.toString(), metricDirectoryIndex, schema);
	}

	/**
	 * Both metrics are looked up by their display names in the schema; a metric that yields no
	 * value for the file becomes 0, so a file without metrics still gets an instance holding 0 and
	 * 0.
	 */
	public static CodeFileInfo create(String path, MetricDirectoryIndex metricDirectoryIndex,
			MetricDirectorySchema schema) throws StorageException {
		return new CodeFileInfo(path,
				AuditUtils.getFileMetricValueAsNumber(path, metricDirectoryIndex, schema, "Source Lines of Code").orElse(0),
				AuditUtils.getFileMetricValueAsNumber(path, metricDirectoryIndex, schema, "Clone Coverage").orElse(0));
	}

	public String getUniformPath() {
		return uniformPath;
	}

	public int getSourceLinesOfCode() {
		return sourceLinesOfCode;
	}

	public int getCloneCoverage() {
		return cloneCoverage;
	}
}
