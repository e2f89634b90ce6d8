package com.melnevo.index.external.status;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.resource.ExternalAnalysisReportArchiveInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** The full processing status of an external upload commit. */
@ExportToTypeScript
public class ExternalAnalysisStatusInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The upload commit. */
	@JsonProperty("commit")
	private final CommitDescriptor commit;

	/** Whether the commit stems from an upload. */
	@JsonProperty("upload")
	private final boolean upload;

	/** Time of the upload. */
	@JsonProperty("uploadTimestamp")
	private final long uploadTimestamp;

	/** The partitions of the uploaded data. */
	@JsonProperty("partitions")
	private final Set<String> partitions = new LinkedHashSet<>();

	/** The upload message. */
	@JsonProperty("message")
	private String message;

	/** The processing steps in order. */
	@JsonProperty("processingSteps")
	private final List<ExternalAnalysisProcessingStepInfo> processingSteps = new ArrayList<>();

	/** The reports archived for the commit (filled on request, not stored). */
	@JsonProperty("reportArchiveInfos")
	private transient List<ExternalAnalysisReportArchiveInfo> reportArchiveInfos = new ArrayList<>();

	/** Constructor. */
	public ExternalAnalysisStatusInfo(CommitDescriptor commit, boolean upload, long uploadTimestamp) {
		this.commit = commit;
		this.upload = upload;
		this.uploadTimestamp = uploadTimestamp;
	}

	/** @see #commit */
	public CommitDescriptor getCommit() {
		return commit;
	}

	/** @see #upload */
	public boolean isUpload() {
		return upload;
	}

	/** @see #uploadTimestamp */
	public long getUploadTimestamp() {
		return uploadTimestamp;
	}

	/** @see #partitions */
	public Set<String> getPartitions() {
		return partitions;
	}

	/** Adds a partition. */
	public void addPartition(String partition) {
		partitions.add(partition);
	}

	/** @see #message */
	public String getMessage() {
		return message;
	}

	/** @see #message */
	public void setMessage(String message) {
		this.message = message;
	}

	/** Appends a processing step. */
	public void addProcessingStep(ExternalAnalysisProcessingStepInfo step) {
		processingSteps.add(step);
	}

	/** @see #processingSteps */
	public List<ExternalAnalysisProcessingStepInfo> getProcessingSteps() {
		return processingSteps;
	}

	/** Adds infos on archived reports. */
	public void addReportArchiveInfos(List<ExternalAnalysisReportArchiveInfo> infos) {
		if (reportArchiveInfos == null) {
			reportArchiveInfos = new ArrayList<>();
		}
		reportArchiveInfos.addAll(infos);
	}

	/** Returns whether any processing step failed. */
	public boolean hasErrors() {
		return processingSteps.stream().anyMatch(ExternalAnalysisProcessingStepInfo::hasErrors);
	}

	/** Returns the short form of this status. */
	public ExternalAnalysisShortStatusInfo toShortStatus() {
		EExternalAnalysisProcessingStatus status = null;
		if (!processingSteps.isEmpty()) {
			status = processingSteps.get(processingSteps.size() - 1).getStatus();
		}
		return new ExternalAnalysisShortStatusInfo(hasErrors(), message, status, upload, uploadTimestamp);
	}
}
