package com.melnevo.index.testgap.query;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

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
import com.melnevo.index.utils.IssueUtils;

/**
 * A test gap request for the changes of an issue: the methods its commits changed, read at its last commit, against
 * a baseline just before its first commit. With child issues, their changes count as well.
 */
public class TgaIssueRequest extends TgaRequestBase {

	/** The issues whose changes count. */
	private final List<MelnevoIssueId> issueIds;

	private TgaIssueRequest(IMelnevoServiceInfo serviceInfo, CommitDescriptor lastCommit, long baselineTimestamp,
			CoverageSourceParameterBase coverageParameters, boolean executionOnly, List<MelnevoIssueId> issueIds)
			throws StorageException {
		super(serviceInfo, lastCommit, baselineTimestamp, coverageParameters, executionOnly);
		this.issueIds = issueIds;
	}

	/** Creates the request for the issue, with its child issues if the issue parameters ask for them. */
	public static TgaIssueRequest createRequest(MelnevoIssueId issueId, CoverageSourceParameterBase coverageParameters,
			IssueTgaParameters issueTgaParameters, IMelnevoServiceInfo serviceInfo,
			RepositoryCommitIssueMappingIndexCache mappingIndexCache) throws StorageException {
		return createRequest(issueId, coverageParameters, issueTgaParameters, serviceInfo, mappingIndexCache, false);
	}

	/**
	 * Creates the request for the issue (and its child issues if asked), in the mode: read at the latest commit of
	 * the issues, against a baseline just before their first commit.
	 */
	static TgaIssueRequest createRequest(MelnevoIssueId issueId, CoverageSourceParameterBase coverageParameters,
			IssueTgaParameters issueTgaParameters, IMelnevoServiceInfo serviceInfo,
			RepositoryCommitIssueMappingIndexCache mappingIndexCache, boolean executionOnly) throws StorageException {
		List<MelnevoIssueId> issueIds = new ArrayList<>(List.of(issueId));
		if (issueTgaParameters.isIncludeChildIssues()) {
			issueIds.addAll(IssueUtils.determineChildIssues(issueId, serviceInfo.getProjectStorageSystem(),
					serviceInfo.getGlobalStorageSystem()));
		}
		CommitDescriptor firstCommit = null;
		CommitDescriptor lastCommit = null;
		for (MelnevoIssueId id : issueIds) {
			FirstLastCommit commits = mappingIndexCache.getValue(id);
			if (commits == null) {
				continue;
			}
			if (firstCommit == null || commits.firstCommit.getTimestamp() < firstCommit.getTimestamp()) {
				firstCommit = commits.firstCommit;
			}
			if (lastCommit == null || commits.lastCommit.getTimestamp() > lastCommit.getTimestamp()) {
				lastCommit = commits.lastCommit;
			}
		}
		if (lastCommit == null) {
			// Issues without commits have no changes: an analysis at the head of the default branch.
			String defaultBranch = serviceInfo.getIndexLayer().openCommitDescriptorIndex(serviceInfo.getInternalId())
					.getDefaultBranchName();
			return new TgaIssueRequest(serviceInfo, CommitDescriptor.latestOnBranch(defaultBranch),
					CommitDescriptor.HEAD_TIMESTAMP, coverageParameters, executionOnly, issueIds);
		}
		return new TgaIssueRequest(serviceInfo, lastCommit, firstCommit.getTimestamp() - 1, coverageParameters,
				executionOnly, issueIds);
	}

	/** {@inheritDoc} */
	@Override
	protected List<AssociatedMethodInfo> fetchMethods() throws StorageException {
		Set<MethodLocation> locations = new HashSet<>();
		serviceInfo.getProjectStorageSystem().openProjectIndex(MethodIssueIndex.class, getHistoryAccessOption())
				.getMappingsForIssueIds(issueIds).forEach(mapping -> locations.addAll(mapping.keySet()));
		return new ArrayList<>(serviceInfo.getProjectStorageSystem()
				.openProjectIndex(MethodInfoIndex.class, getHistoryAccessOption())
				.getAssociatedMethodInfosForExactPathsAndRegions(new ArrayList<>(locations), false));
	}
}
