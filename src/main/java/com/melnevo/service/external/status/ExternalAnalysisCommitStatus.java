package com.melnevo.service.external.status;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.external.status.EExternalAnalysisProcessingStatus;
import com.melnevo.index.external.status.ExternalAnalysisShortStatusInfo;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** The short status of an external upload together with its commit. */
@ExportToTypeScript
public class ExternalAnalysisCommitStatus extends ExternalAnalysisShortStatusInfo {

	private static final long serialVersionUID = 1L;

	/** The upload commit. */
	@JsonProperty("commit")
	private final CommitDescriptor commit;

	/** Constructor. */
	public ExternalAnalysisCommitStatus(CommitDescriptor commit, boolean hasErrors, String message,
			EExternalAnalysisProcessingStatus status, boolean upload, long uploadTimestamp) {
		super(hasErrors, message, status, upload, uploadTimestamp);
		this.commit = commit;
	}

	/** Creates the status of the commit from its short status. */
	public ExternalAnalysisCommitStatus(CommitDescriptor commit, ExternalAnalysisShortStatusInfo status) {
		this(commit, status.hasErrors(), status.getMessage(), status.getStatus(), status.isUpload(),
				status.getUploadTimestamp());
	}

	/** @see #commit */
	public CommitDescriptor getCommit() {
		return commit;
	}
}
