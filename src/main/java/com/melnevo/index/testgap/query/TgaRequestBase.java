package com.melnevo.index.testgap.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.IMelnevoServiceInfo;

import com.melnevo.index.external.update.ExternalResultsPartitionLastUpdateIndex;
import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.AssociatedMethodTestInfo;
import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.ExecutedMethodIndex;
import com.melnevo.index.testgap.MethodLastTestedIndex;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testgap.assessment.AssessedTgaData;
import com.melnevo.index.testgap.assessment.AssessedTgaData.AssessedMethodData;
import com.melnevo.index.testgap.assessment.AssessedTgaData.MethodAssessment;
import com.melnevo.index.testgap.index.CrossAnnotator;

/**
 * Base of the test gap requests: compares the changes of the methods since the baseline with their latest execution
 * by tests, from the coverage of the partitions and of the cross-annotation projects.
 */
public abstract class TgaRequestBase implements ITgaRequest {

	/** The service info of the project. */
	protected final IMelnevoServiceInfo serviceInfo;

	/** The commit at which the indexes are read. */
	private final CommitDescriptor indexAccessCommit;

	/** The baseline timestamp. */
	private final long baselineTimestamp;

	/** The coverage partitions. */
	private final List<String> partitions;

	/** The cross-annotation projects. */
	private final Collection<PublicProjectId> crossAnnotationProjects;

	/** Whether only the execution counts. */
	private final boolean executionOnly;

	/** Constructor; resolves the partitions and cross-annotation projects of the parameters at the commit. */
	protected TgaRequestBase(IMelnevoServiceInfo serviceInfo, CommitDescriptor indexAccessCommit,
			long baselineTimestamp, CoverageSourceParameterBase coverageParameters, boolean executionOnly)
			throws StorageException {
		this.serviceInfo = serviceInfo;
		this.indexAccessCommit = indexAccessCommit;
		this.baselineTimestamp = baselineTimestamp;
		this.executionOnly = executionOnly;
		this.partitions = coverageParameters.getPartitions(serviceInfo.getProjectStorageSystem()
				.openProjectIndex(MethodLastTestedIndex.class, getHistoryAccessOption()));
		this.crossAnnotationProjects = coverageParameters.getCrossAnnotationProjects(
				serviceInfo.getGlobalStorageSystem().openGlobalIndex(ProjectIndex.class));
	}

	/** Returns the methods the request is about, read at the index access commit. */
	protected abstract List<AssociatedMethodInfo> fetchMethods() throws StorageException;

	/** Returns the history access option of the index access commit. */
	protected HistoryAccessOption getHistoryAccessOption() {
		return IndexUtils.createReadHistoryAccessOption(indexAccessCommit);
	}

	/** {@inheritDoc} */
	@Override
	public AssessedTgaData fetchAndAssessData() throws StorageException {
		List<AssociatedMethodInfo> methods = fetchMethods();
		Map<MethodLocation, Long> lastTested = loadLastTestedTimestamps(methods);
		CrossAnnotator crossAnnotator = CrossAnnotator.createForNonIssueRequest(
				TgaRequestUtils.getCrossAnnotationIndexes(crossAnnotationProjects, ExecutedMethodIndex.class,
						serviceInfo.getIndexLayer()).extractSecondList(),
				serviceInfo.getProjectStorageSystem());

		List<AssessedMethodData> result = new ArrayList<>();
		for (AssociatedMethodInfo method : methods) {
			long testedTimestamp = Math.max(lastTested.getOrDefault(method.getLocation(), 0L),
					crossAnnotator.getLatestCrossAnnotationExecution(method.getKey()));
			result.add(new AssessedMethodData(method.getLocation(), method.getMethodName(),
					method.getLastChangedTimestamp(), assess(method, testedTimestamp)));
		}
		return new AssessedTgaData(result);
	}

	/** Assesses the method, given the timestamp of its latest execution (0 for none). */
	private MethodAssessment assess(AssociatedMethodInfo method, long testedTimestamp) {
		ETestGapState executionState = ETestGapState.NOT_EXECUTED;
		if (testedTimestamp > 0 && testedTimestamp >= baselineTimestamp) {
			executionState = ETestGapState.EXECUTED;
		}
		if (method.getLastChangedTimestamp() <= baselineTimestamp) {
			return new MethodAssessment(ETestGapState.UNCHANGED, ETestGapState.UNCHANGED, executionState);
		}
		ETestGapState churnState = ETestGapState.UNTESTED_CHANGE;
		if (method.hasNoPredecessorOnCurrentBranch()) {
			churnState = ETestGapState.UNTESTED_ADDITION;
		}
		if (testedTimestamp >= method.getLastChangedTimestamp()) {
			return new MethodAssessment(ETestGapState.TESTED_CHURN, churnState, executionState);
		}
		return new MethodAssessment(churnState, churnState, executionState);
	}

	/** Returns the timestamp of the latest test of each method in the partitions. */
	private Map<MethodLocation, Long> loadLastTestedTimestamps(List<AssociatedMethodInfo> methods)
			throws StorageException {
		MethodLastTestedIndex lastTestedIndex = serviceInfo.getProjectStorageSystem()
				.openProjectIndex(MethodLastTestedIndex.class, getHistoryAccessOption());
		Map<String, CommitDescriptor> latestCommitByPartition = serviceInfo.getProjectStorageSystem()
				.openProjectIndex(ExternalResultsPartitionLastUpdateIndex.class, getHistoryAccessOption())
				.getPartitionToLastUpdateMap();
		LinkedHashSet<String> paths = new LinkedHashSet<>();
		methods.forEach(method -> paths.add(method.getUniformPath()));

		Map<MethodLocation, Long> result = new HashMap<>();
		for (String path : paths) {
			for (AssociatedMethodTestInfo info : lastTestedIndex.getTestInfosForPartitionsAndExactPath(partitions,
					path, latestCommitByPartition)) {
				result.merge(info.getLocation(), info.getTimestamp(), Math::max);
			}
		}
		return result;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isExecutionOnly() {
		return executionOnly;
	}

	/** {@inheritDoc} */
	@Override
	public CommitDescriptor getIndexAccessCommit() {
		return indexAccessCommit;
	}

	/** {@inheritDoc} */
	@Override
	public long getBaselineTimestamp() {
		return baselineTimestamp;
	}

	/** {@inheritDoc} */
	@Override
	public List<String> getPartitions() {
		return partitions;
	}

	/** {@inheritDoc} */
	@Override
	public Collection<PublicProjectId> getCrossAnnotationProjects() {
		return crossAnnotationProjects;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return getClass().getSimpleName() + "[commit=" + indexAccessCommit + ", baseline=" + baselineTimestamp
				+ ", partitions=" + partitions + ", cross-annotation-projects=" + crossAnnotationProjects
				+ ", execution-only=" + executionOnly + "]";
	}
}
