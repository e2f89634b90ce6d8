package com.melnevo.service.external.input;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;

/**
 * Options of an upload that changes a single code review finding. The upload goes into the partition of the code
 * review findings.
 */
public class ReviewFindingServiceQueryOptions extends SessionBasedExternalAnalysisServiceQueryOptions {

	/** The partition of code review findings (as used by {@link ReviewFindingImportService}). */
	public static final String REVIEW_FINDINGS_PARTITION = "code-review-findings";

	/** The ID of the finding. */
	private final String findingId;

	/** Constructor. */
	public ReviewFindingServiceQueryOptions(UnresolvedCommitDescriptor commit, String findingId, String uploadMessage) {
		setCommit(commit);
		setUploadMessage(uploadMessage);
		setPartition(REVIEW_FINDINGS_PARTITION);
		this.findingId = findingId;
	}

	/** @see #findingId */
	public String getFindingId() {
		return findingId;
	}
}
