package com.melnevo.service.upload;

import com.melnevo.service.external.input.SessionBasedExternalAnalysisServiceQueryOptions;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.QueryParam;

import org.solmerio.engine.index.shared.EReportFormat;

/**
 * The parameters supported by {@link ExternalReportUploadService}.
 */
public class ExternalReportUploadServiceQueryOptions extends SessionBasedExternalAnalysisServiceQueryOptions {

	/** The name of the format parameter. */
	public static final String FORMAT_PARAMETER_NAME = "format";

	/** The name of the path prefix parameter. */
	public static final String PATH_PREFIX_PARAMETER_NAME = "path-prefix";

	/**
	 * The literal "format" repeats FORMAT_PARAMETER_NAME, so renaming the parameter means changing
	 * both.
	 */
	@Parameter(description = "The format of the uploaded report.", required = true)
	@QueryParam("format")
	private EReportFormat format;
	/**
	 * The literal "path-prefix" repeats PATH_PREFIX_PARAMETER_NAME. This parameter is optional, so
	 * getPathPrefix may return null.
	 */
	@Parameter(
			description = "The path prefix for the uploaded test artifacts. "
					+ "For coverage reports the covered paths are only matched against those files that have "
					+ "the specified prefix within the Melnevo project. "
					+ "This can be used if the same package structures and classes appear in multiple "
					+ "subfolders of a project. "
					+ "For test execution reports the prefix is prepended to the test execution names, "
					+ "which allows to make otherwise ambiguous test paths unique."
	)
	@QueryParam("path-prefix")
	private String pathPrefix;

	/** Constructor that allows copying a {@link SessionBasedExternalAnalysisServiceQueryOptions} object */
	public ExternalReportUploadServiceQueryOptions(
			SessionBasedExternalAnalysisServiceQueryOptions parent,
			EReportFormat format,
			String pathPrefix
	) {
		// Upload message, partition and the move-to-last-commit flag are taken from the parent
		// explicitly. Format and path prefix come from the arguments, not from the parent.
		super(parent, parent.getUploadMessage(), parent.getPartition(), parent.isMoveToLastCommit());
		this.format = format;
		this.pathPrefix = pathPrefix;
	}

	/** Constructor needed for the {@link jakarta.ws.rs.BeanParam} annotation. */
	public ExternalReportUploadServiceQueryOptions() {
		// Empty constructor for bean parameters
	}

	/** The format of the (main) uploaded report. */
	public EReportFormat getFormat() {
		return format;
	}

	/** The path prefix for the uploaded report artifact. */
	public String getPathPrefix() {
		return pathPrefix;
	}

	/** Format setter */
	public void setFormat(EReportFormat format) {
		this.format = format;
	}

	/** Path prefix setter */
	public void setPathPrefix(String pathPrefix) {
		this.pathPrefix = pathPrefix;
	}

}
