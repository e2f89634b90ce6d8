/*
 * Selects the methods for a test gap request over changes not linked to any issue, using an
 * interval whose end commit and baseline are resolved the same way as for a path request.
 * fetchMethods reads every method at the index access commit. It keeps a method if it is unchanged
 * since the baseline, or if its last change has no linked issues. The base class then assesses the
 * selected methods.
 */
package com.melnevo.index.testgap.query;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MelnevoIssue.MelnevoIssueId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.IMelnevoServiceInfo;
import org.solmerio.engine.service.resource.TimeIntervalBasedServiceQueryOptions;

import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.MethodInfoIndex;

/**
 * A test gap request for the unlinked changes of an interval: the methods whose latest change lies in a commit that
 * no issue is linked to. Methods unchanged since the baseline stay in, as unchanged.
 */
public class TgaNoIssueRequest extends TgaRequestBase {

	private TgaNoIssueRequest(IMelnevoServiceInfo serviceInfo, CommitDescriptor endCommit, long baselineTimestamp,
			CoverageSourceParameterBase coverageParameters) throws StorageException {
		super(serviceInfo, endCommit, baselineTimestamp, coverageParameters, false);
	}

	/** Creates the request for the interval. */
	public static TgaNoIssueRequest createRequest(CoverageSourceParameterBase coverageParameters,
			TimeIntervalBasedServiceQueryOptions timeIntervalParameters, IMelnevoServiceInfo serviceInfo)
			throws StorageException {
		// Builds the path request only to reuse its interval resolution, including its check that
		// the baseline does not lie after the end; its default options are not used any further.
		TgaPathRequest pathRequest = TgaPathRequest.createRequest(coverageParameters, timeIntervalParameters,
				new TgaRequestQueryOptions(), serviceInfo);
		// Passes false for the execution-only flag, so this request always assesses changes as
		// well as execution.
		return new TgaNoIssueRequest(serviceInfo, pathRequest.getIndexAccessCommit(),
				pathRequest.getBaselineTimestamp(), coverageParameters);
	}

	/** {@inheritDoc} */
	@Override
	protected List<AssociatedMethodInfo> fetchMethods() throws StorageException {
		// The empty prefix reads the methods of every path.
		List<AssociatedMethodInfo> methods = serviceInfo.getProjectStorageSystem()
				.openProjectIndex(MethodInfoIndex.class, getHistoryAccessOption()).getMethodInfosForPathPrefix("");
		RepositoryCommitIssueMappingIndex mappingIndex = serviceInfo.getProjectStorageSystem()
				.openProjectIndex(RepositoryCommitIssueMappingIndex.class, null);
		List<AssociatedMethodInfo> result = new ArrayList<>();
		for (AssociatedMethodInfo method : methods) {
			// The comparison matches the base class assessment, where a change exactly at the
			// baseline counts as unchanged: with baseline 100 and last change 100, the method is
			// kept without an issue lookup.
			if (method.getLastChangedTimestamp() <= getBaselineTimestamp()) {
				result.add(method);
				continue;
			}
			// The commit is identified by the index access commit's branch and the method's
			// last-change timestamp.
			List<MelnevoIssueId> issues = mappingIndex.getIssuesForCommit(new CommitDescriptor(
					getIndexAccessCommit().getBranchName(), method.getLastChangedTimestamp()));
			// A null result and an empty list both count as unlinked.
			if (issues == null || issues.isEmpty()) {
				result.add(method);
			}
		}
		return result;
	}
}
