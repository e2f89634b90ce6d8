package org.solmerio.engine.index.resource.metrics;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Derives an assessment metric from a double metric by assessing the value and building a count
 * that one element has been assessed.
 */
@IndexValueClass
public class DoubleAssessorMetricSource extends DerivedMetricSourceBase {

	/** ID to ensure serialization compatibility. */
	private static final long serialVersionUID = 1;

	/** Metric to assess. */
	private final int valueMetricOffset;

	/**
	 * Metric to use to size the assessment. If this has a value that rounds to 0 or less (including
	 * {@link Double#NaN}), the assessment is empty.
	 */
	private final int sizeMetricOffset;

	/** Ranges to use for assessment. */
	private final List<AssessedRange> ranges;

	/** Constructor. */
	public DoubleAssessorMetricSource(int valueMetricOffset, int sizeMetricOffset, List<AssessedRange> ranges) {
		this.valueMetricOffset = valueMetricOffset;
		this.sizeMetricOffset = sizeMetricOffset;
		// Copies the ranges so that later changes to the caller's list do not affect the
		// assessment.
		this.ranges = new ArrayList<>(ranges);
	}

	/** {@inheritDoc} */
	@Override
	public void init(int ownOffset, MetricDirectorySchema schema) throws SolmeRioException {
		super.init(ownOffset, schema);

		// Invalid ranges are rejected at init, before any value is assessed.
		AssessedRange.checkRanges(ranges);
		expectMetricType(ownOffset, schema, EMetricValueType.ASSESSMENT);
		expectMetricType(valueMetricOffset, schema, EMetricValueType.NUMERIC);
		expectMetricType(sizeMetricOffset, schema, EMetricValueType.NUMERIC);
	}

	/** {@inheritDoc} */
	@Override
	public void generateValue(Object[] values, boolean hasChildren, MetricDirectorySchemaEntry schemaEntry) {
		// Inner nodes with aggregation are skipped here. Their assessment comes from aggregate.
		if (hasChildren && schemaEntry.getAggregation() != MetricDirectorySchemaEntry.EAggregation.NONE) {
			// don't do anything here, because a derived assessment will be
			// calculated directly post aggregation
			return;
		}

		Object value = values[valueMetricOffset];
		if (value instanceof Double) {
			// RED is passed as the fallback color to determineAssessment.
			Assessment assessment = AssessedRange.determineAssessment((double) value, ranges,
					ETrafficLightColor.RED);

			// If the size is absent or not a Double, the assessment stays unsized.
			if (values[sizeMetricOffset] instanceof Double) {
				// Rounding maps 0.4 and NaN to 0, which gives an empty assessment. A size of 2.6
				// rounds to 3 and adds 2 more counts of the dominant color.
				int size = (int) Math.round((Double) values[sizeMetricOffset]);
				if (size <= 0) {
					assessment = new Assessment();
				} else {
					assessment.add(assessment.getDominantColor(), size - 1);
				}
			}
			values[offset] = assessment;
		} else {
			values[offset] = null;
		}
	}

	/** {@inheritDoc} */
	@Override
	public Object aggregate(List<Object> values, MetricDirectorySchemaEntry schemaEntry) {
		if (schemaEntry.getAggregation() == MetricDirectorySchemaEntry.EAggregation.NONE) {
			return null;
		}

		// The raw cast assumes every aggregated value is an Assessment.
		return MetricAggregationUtils.aggregateAssessment((List<Assessment>) (List) values);
	}

}
