package com.melnevo.index.testgap.trend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.IMelnevoServiceInfo;
import org.solmerio.engine.service.resource.TimeIntervalBasedServiceQueryOptions;
import org.solmerio.lib.commons.collections.CounterSet;

import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.assessment.TgaAggregationUtils;
import com.melnevo.index.testgap.query.CoverageSourceParameterBase;
import com.melnevo.index.testgap.query.TgaPathRequest;
import com.melnevo.index.testgap.query.TgaRequestQueryOptions;

/**
 * Computes the trend of a test gap analysis: for each commit of the interval (first parents, oldest first), the
 * counts of the states of the analysis from the baseline up to that commit.
 */
public class TgaTrendComputer {

	/** The states counted in a test gap trend, in the order of the trend values. */
	private static final List<ETestGapState> TEST_GAP_STATES = List.of(ETestGapState.TESTED_CHURN,
			ETestGapState.UNTESTED_ADDITION, ETestGapState.UNTESTED_CHANGE);

	/** The states counted in an execution-only trend, in the order of the trend values. */
	private static final List<ETestGapState> EXECUTION_STATES = List.of(ETestGapState.EXECUTED,
			ETestGapState.NOT_EXECUTED);

	/** The service info of the project. */
	private final IMelnevoServiceInfo serviceInfo;

	/** Constructor. */
	public TgaTrendComputer(IMelnevoServiceInfo serviceInfo) {
		this.serviceInfo = serviceInfo;
	}

	/**
	 * Computes the trend of the interval, oldest first.
	 *
	 * @throws IllegalArgumentException
	 *             for an issue request, which trends do not support.
	 */
	public List<TgaTrendEntry> processTgaTrendRequest(TimeIntervalBasedServiceQueryOptions timeIntervalParameters,
			TgaRequestQueryOptions tgaRequestParameters, CoverageSourceParameterBase coverageSourceParameters)
			throws StorageException {
		if (tgaRequestParameters.getIssueId() != null) {
			throw new IllegalArgumentException("Test gap trends do not support issue requests.");
		}
		CommitDescriptorIndex commitIndex = serviceInfo.getIndexLayer()
				.openCommitDescriptorIndex(serviceInfo.getInternalId());
		CommitDescriptor endCommit = timeIntervalParameters.resolveEndCommit(() -> commitIndex);
		long baselineTimestamp = timeIntervalParameters.resolveBaselineCommit(() -> commitIndex).getTimestamp();

		List<ParentedCommitDescriptor> commits = commitIndex.getCommitHistoryWithFirstParentCommits(endCommit,
				baselineTimestamp);
		List<TgaTrendEntry> result = new ArrayList<>();
		for (int i = commits.size() - 1; i >= 0; i--) {
			CommitDescriptor commit = commits.get(i);
			TgaPathRequest request = TgaPathRequest.createRequest(coverageSourceParameters, commit, baselineTimestamp,
					tgaRequestParameters, serviceInfo);
			List<ETestGapState> states = TEST_GAP_STATES;
			if (request.isExecutionOnly()) {
				states = EXECUTION_STATES;
			}
			CounterSet<ETestGapState> counts = TgaAggregationUtils.countStates(request.fetchAndAssessData()
					.getFilteredMethods(!request.isExecutionOnly(), request.isExecutionOnly()));
			Map<ETestGapState, Integer> entryCounts = new LinkedHashMap<>();
			for (ETestGapState state : states) {
				entryCounts.put(state, counts.getValue(state));
			}
			result.add(new TgaTrendEntry(commit.getTimestamp(), entryCounts));
		}
		return result;
	}

	/** The counts of the states at a timestamp, in the order of the trend values. */
	public record TgaTrendEntry(long timestamp, Map<ETestGapState, Integer> counts) {
	}
}
