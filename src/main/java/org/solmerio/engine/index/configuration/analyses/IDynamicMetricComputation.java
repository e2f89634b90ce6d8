package org.solmerio.engine.index.configuration.analyses;

import java.io.Serializable;

import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Configuration of a MetricComputation that can only be fully resolved
 * after resolving the project's metric schema.
 */
@IndexValueClass(containedInBackup = true)
public interface IDynamicMetricComputation extends Serializable {
	/** Generates a computation based on a metric schema */
	void generateValue(Object[] target, MetricDirectorySchema schema);
}
