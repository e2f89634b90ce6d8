package org.solmerio.engine.index.tests;

import java.io.Serializable;

import org.solmerio.engine.index.shared.tests.ETestExecutionResult;

/**
 * The result of a test execution in a partition.
 *
 * @param partition
 *            the partition the execution was uploaded to
 * @param result
 *            the result of the execution; <code>null</code> where a removed execution is meant
 */
public record PartitionAndTestExecutionResult(String partition, ETestExecutionResult result) implements Serializable {
}
