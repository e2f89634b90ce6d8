package com.melnevo.index.testgap.query;

import java.util.Collection;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MelnevoIssue.MelnevoIssueId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.IMelnevoServiceInfo;
import org.solmerio.engine.service.resource.TimeIntervalBasedServiceQueryOptions;

import com.melnevo.index.testgap.MethodIssueIndex;
import com.melnevo.index.testgap.assessment.AssessedTgaData;

/** A test gap analysis request: which methods, at which commit, against which baseline and coverage. */
public interface ITgaRequest {

	/**
	 * Creates the request: for the issue if the options name one (for the unlinked changes if that is
	 * {@link MethodIssueIndex#NO_ISSUE}), else for the uniform path of the options.
	 *
	 * @throws IllegalArgumentException
	 *             if the parameters are invalid.
	 */
	static ITgaRequest createRequest(CoverageSourceParameterBase coverageParameters,
			TimeIntervalBasedServiceQueryOptions timeIntervalParameters, TgaRequestQueryOptions tgaRequestParameters,
			IssueTgaParameters issueTgaParameters, IMelnevoServiceInfo serviceInfo) throws StorageException {
		String issueId = tgaRequestParameters.getIssueId();
		if (issueId == null || issueId.isEmpty()) {
			return TgaPathRequest.createRequest(coverageParameters, timeIntervalParameters, tgaRequestParameters,
					serviceInfo);
		}
		if (issueId.equals(MethodIssueIndex.NO_ISSUE.getExternalId())
				|| issueId.equals(MethodIssueIndex.NO_ISSUE.getInternalId())) {
			return TgaNoIssueRequest.createRequest(coverageParameters, timeIntervalParameters, serviceInfo);
		}
		if (!MelnevoIssueId.isValidInternalId(issueId)) {
			throw new IllegalArgumentException("Invalid issue ID '" + issueId + "'. " + MelnevoIssueId.FORMAT_DESCRIPTION);
		}
		MelnevoIssueId melnevoIssueId = MelnevoIssueId.fromInternalId(issueId);
		return TgaIssueRequest.createRequest(melnevoIssueId, coverageParameters, issueTgaParameters, serviceInfo,
				TgaRequestUtils.createAndPreloadIssueMappingCache(serviceInfo, List.of(melnevoIssueId)),
				tgaRequestParameters.isExecutionOnly());
	}

	/** Fetches the methods of the request and assesses them against the coverage. */
	AssessedTgaData fetchAndAssessData() throws StorageException;

	/** Returns whether only the execution of methods is analyzed. */
	boolean isExecutionOnly();

	/** Returns the commit at which the indexes are read. */
	CommitDescriptor getIndexAccessCommit();

	/** Returns the baseline: changes after it count. */
	long getBaselineTimestamp();

	/** Returns the coverage partitions used. */
	List<String> getPartitions();

	/** Returns the other projects whose coverage is used. */
	Collection<PublicProjectId> getCrossAnnotationProjects();
}
