package com.melnevo.service.external.input;

import com.melnevo.service.upload.base.ExternalUploadServiceQueryOptions;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

/**
 * The query parameters of the session based external upload services: upload message, partition and whether to move
 * the upload to the last code commit.
 */
public class SessionBasedExternalAnalysisServiceQueryOptions extends ExternalUploadServiceQueryOptions {

	/** The default upload message. */
	public static final String DEFAULT_UPLOAD_MESSAGE = "External analysis data upload";

	/** The upload message. */
	@Parameter(description = "The message of the upload.")
	@QueryParam("message")
	@DefaultValue(DEFAULT_UPLOAD_MESSAGE)
	private String uploadMessage = DEFAULT_UPLOAD_MESSAGE;

	/** The partition. */
	@Parameter(description = "The name of the logical partition to store the results into. All existing data in this partition will be invalidated. A partition typically corresponds to one analysis run, i.e. if there are two independent builds/runs, they must use different partitions.")
	@QueryParam("partition")
	private String partition;

	/** Whether to move the upload to the last code commit. */
	@Parameter(description = "Whether to move the upload timestamp to right after the last commit.")
	@QueryParam("movetolastcommit")
	@DefaultValue("false")
	private boolean moveToLastCommit;

	/** Constructor needed for the {@link jakarta.ws.rs.BeanParam} annotation. */
	public SessionBasedExternalAnalysisServiceQueryOptions() {
		// Empty constructor for bean parameters
	}

	/** Creates options from the base options and the session parameters. */
	public SessionBasedExternalAnalysisServiceQueryOptions(ExternalUploadServiceQueryOptions other,
			String uploadMessage, String partition, boolean moveToLastCommit) {
		super(other);
		this.uploadMessage = uploadMessage;
		this.partition = partition;
		this.moveToLastCommit = moveToLastCommit;
	}

	/** @see #uploadMessage */
	public String getUploadMessage() {
		return uploadMessage;
	}

	/** @see #uploadMessage */
	public void setUploadMessage(String uploadMessage) {
		this.uploadMessage = uploadMessage;
	}

	/** @see #partition */
	public String getPartition() {
		return partition;
	}

	/** @see #partition */
	public void setPartition(String partition) {
		this.partition = partition;
	}

	/** @see #moveToLastCommit */
	public boolean isMoveToLastCommit() {
		return moveToLastCommit;
	}
}
