package com.melnevo.service.testimpact;

import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.sourcecode.coverage.TestWithClusterId;
import org.solmerio.lib.commons.collections.SetMap;

import com.melnevo.index.testimpact.MethodId;
import com.melnevo.service.testimpact.prioritization.PrioritizableTest;

/**
 * The data a test prioritization works on: the selected tests, the methods they should cover and, if the client named
 * them, the tests available for execution by uniform path, which give the clusters of the tests.
 */
public class TestPrioritizationData {

	/** The tests selected for prioritization. */
	private final Set<PrioritizableTest> selectedTests;

	/** The methods the tests should cover. */
	private final Set<MethodId> methodsToTest;

	/** The tests available for execution by uniform path, <code>null</code> if the client named none. */
	private final @Nullable Map<String, TestWithClusterId> testsAvailableForExecution;

	/** Constructor. */
	public TestPrioritizationData(Set<PrioritizableTest> selectedTests, Set<MethodId> methodsToTest,
			@Nullable Map<String, TestWithClusterId> testsAvailableForExecution) {
		this.selectedTests = selectedTests;
		this.methodsToTest = methodsToTest;
		this.testsAvailableForExecution = testsAvailableForExecution;
	}

	/** @see #selectedTests */
	public Set<PrioritizableTest> getSelectedTests() {
		return selectedTests;
	}

	/** @see #methodsToTest */
	public Set<MethodId> getMethodsToTest() {
		return methodsToTest;
	}

	/**
	 * Returns the selected tests by the id of the cluster they are run with. A test without a known cluster forms a
	 * cluster of its own, named by its uniform path.
	 */
	public SetMap<String, PrioritizableTest> getTestClustersById() {
		SetMap<String, PrioritizableTest> clusters = new SetMap<>();
		for (PrioritizableTest test : selectedTests) {
			String clusterId = null;
			if (testsAvailableForExecution != null) {
				TestWithClusterId availableTest = testsAvailableForExecution.get(test.getUniformPathString());
				if (availableTest != null) {
					clusterId = availableTest.getClusterId();
				}
			}
			if (clusterId == null) {
				clusterId = test.getUniformPathString();
			}
			clusters.add(clusterId, test);
		}
		return clusters;
	}
}
