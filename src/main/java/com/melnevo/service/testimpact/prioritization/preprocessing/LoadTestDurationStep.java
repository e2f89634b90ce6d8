/*
 * Fills in the run time of each given test by looking it up through the data retriever. Tests are
 * grouped by the type of their uniform path, and each group is turned into partition-and-path keys
 * in the same order. One bulk lookup is made per group: test executions for the TEST_EXECUTION
 * type and execution units for every other type. Durations are stored in milliseconds on the tests
 * themselves.
 */
package com.melnevo.service.testimpact.prioritization.preprocessing;

import com.melnevo.service.testimpact.TiaDataRetriever;
import com.melnevo.service.testimpact.prioritization.PrioritizableTest;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.tests.TestExecutionWithPartition;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.ExecutionUnit;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Loads test durations of relevant tests based on partition and path.
 */
public class LoadTestDurationStep extends TestPrioritizationPreprocessingStepBase {

	public LoadTestDurationStep(TiaDataRetriever dataRetriever) {
		super(dataRetriever);
	}

	@Override
	public void execute(Set<PrioritizableTest> testSet) throws StorageException {
		Map<UniformPath.EType, List<PrioritizableTest>> testsByPartition = testSet.stream()
				.collect(Collectors.groupingBy(PrioritizableTest::getUniformPathType));

		// One retriever call is made per path type, and the key list is built from testsOfType, so
		// positions in the two lists match.
		for (UniformPath.EType type : testsByPartition.keySet()) {
			List<PrioritizableTest> testsOfType = testsByPartition.get(type);
			List<PartitionAndPath> testPartitionAndPaths = CollectionUtils.map(testsOfType,
					LoadTestDurationStep::toPartitionAndPath);

			if(type == UniformPath.EType.TEST_EXECUTION) {
				loadTestExecutionDurations(testsOfType, testPartitionAndPaths);
			} else {
				loadExecutionUnitDurations(testsOfType, testPartitionAndPaths);
			}
		}
	}


	private void loadTestExecutionDurations(List<PrioritizableTest> testExecutions,
			List<PartitionAndPath> partitionAndPaths) throws StorageException {
		List<TestExecutionWithPartition> testExecutionValues = dataRetriever.getTestExecutions(partitionAndPaths);
		// Each test is paired with the retrieved entry at the same position, and a null entry
		// leaves that test's duration untouched.
		CollectionUtils.forEach(testExecutions, testExecutionValues, (test, testExecutionWithPartition) -> {
			if (testExecutionWithPartition != null) {
				test.setDurationInMs((long) testExecutionWithPartition.getTestExecution().getDurationMillis());
			}
		});
	}
	private void loadExecutionUnitDurations(List<PrioritizableTest> executionUnits, List<PartitionAndPath> partitionAndPaths) throws StorageException {

		List<ExecutionUnit> testExecutionValues = dataRetriever.getExecutionUnits(partitionAndPaths);
		CollectionUtils.forEach(executionUnits, testExecutionValues, (testDetails, testExecutionWithPartition) -> {

			// Execution units report seconds, so a missing unit or a missing duration is skipped.
			// Otherwise the value is scaled by 1000 and truncated, e.g. 1.2345 s becomes 1234 ms.
			if (testExecutionWithPartition != null && testExecutionWithPartition.getDurationSeconds() != null) {
				testDetails.setDurationInMs((long) (testExecutionWithPartition.getDurationSeconds().doubleValue() * 1000));
			}
		});
	}
	
	private static PartitionAndPath toPartitionAndPath(PrioritizableTest test) {
		return new PartitionAndPath(test.getPartition(), test.getUniformPath());
	}

}
