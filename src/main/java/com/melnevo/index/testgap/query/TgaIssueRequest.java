package com.melnevo.index.testgap.query;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.repository.FirstLastCommit;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndexCache;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MelnevoIssue.MelnevoIssueId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.IMelnevoServiceInfo;

import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.MethodIssueIndex;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testgap.MethodLocation;

/**
 * A test gap request for the changes of an issue: the methods its commits changed, read at its last commit, against
 * a baseline just before its first commit.
 */
public class TgaIssueRequest extends TgaRequestBase {

	/** The issue. */
	private final MelnevoIssueId issueId;

	private TgaIssueRequest(IMelnevoServiceInfo serviceInfo, CommitDescriptor lastCommit, long baselineTimestamp,
			CoverageSourceParameterBase coverageParameters, boolean executionOnly, MelnevoIssueId issueId)
			throws StorageException {
		super(serviceInfo, lastCommit, baselineTimestamp, coverageParameters, executionOnly);
		this.issueId = issueId;
	}

	/** Creates the request for the issue; the issue parameters are not used for a single issue's own changes. */
	public static TgaIssueRequest createRequest(MelnevoIssueId issueId, CoverageSourceParameterBase coverageParameters,
			IssueTgaParameters issueTgaParameters, IMelnevoServiceInfo serviceInfo,
			RepositoryCommitIssueMappingIndexCache mappingIndexCache) throws StorageException {
		return createRequest(issueId, coverageParameters, issueTgaParameters, serviceInfo, mappingIndexCache, false);
	}

	/** Creates the request for the issue, in the mode. */
	static TgaIssueRequest createRequest(MelnevoIssueId issueId, CoverageSourceParameterBase coverageParameters,
			IssueTgaParameters issueTgaParameters, IMelnevoServiceInfo serviceInfo,
			RepositoryCommitIssueMappingIndexCache mappingIndexCache, boolean executionOnly) throws StorageException {
		FirstLastCommit commits = mappingIndexCache.getValue(issueId);
		if (commits == null) {
			// An issue without commits has no changes: an empty analysis at the head.
			return new TgaIssueRequest(serviceInfo, CommitDescriptor.latestOnBranch(null), CommitDescriptor.HEAD_TIMESTAMP,
					coverageParameters, executionOnly, issueId);
		}
		return new TgaIssueRequest(serviceInfo, commits.lastCommit, commits.firstCommit.getTimestamp() - 1,
				coverageParameters, executionOnly, issueId);
	}

	/** {@inheritDoc} */
	@Override
	protected List<AssociatedMethodInfo> fetchMethods() throws StorageException {
		List<Map<MethodLocation, Long>> mappings = serviceInfo.getProjectStorageSystem()
				.openProjectIndex(MethodIssueIndex.class, getHistoryAccessOption()).getMappingsForIssueIds(List.of(issueId));
		return new ArrayList<>(serviceInfo.getProjectStorageSystem()
				.openProjectIndex(MethodInfoIndex.class, getHistoryAccessOption())
				.getAssociatedMethodInfosForExactPathsAndRegions(
						new ArrayList<>(mappings.get(0).keySet()), false));
	}
}
