package org.solmerio.engine.index.configuration.analyses;

import java.util.Locale;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.project.MetricSchemaProxy;
import org.solmerio.engine.index.resource.metrics.DivisionMetricSource;
import org.solmerio.engine.index.resource.metrics.NormalizationMetricSource;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * The number of findings normalized by Spec Item size for the metric
 * {@link SpecItemFindingsDensityMetric#BASE_NAME}.
 */
public class SpecItemFindingsDensityMetric extends FindingsDensityMetricBase {

    /**
     * The chosen factor to normalize the findings density on.
     */
    private static final int NORMALIZATION_FACTOR = 100;

    /** The normalization factor formatted with grouping separators. */
    private static final String NORMALIZATION_FACTOR_STRING = String.format(Locale.US,
            "%,d", NORMALIZATION_FACTOR);

    /**
     * The base name for this metric, which is split into single metrics by color
     * and category.
     */
    public static final String BASE_NAME = "Spec Item Findings Density";

    /** The description of the DENSITY metrics. */
    private static final String DESCRIPTION_PREFIX =
            "The number of%s findings";

    /**
     * The base description of metrics normalized to
     * {@link #NORMALIZATION_FACTOR} Spec Item sizes.
     */
    protected static final String BASE_DESCRIPTION = DESCRIPTION_PREFIX + " per "
            + NORMALIZATION_FACTOR_STRING + " Spec Item size";

    /** The base description of metrics normalized per Spec Item size. */
    private static final String RAW_BASE_DESCRIPTION = DESCRIPTION_PREFIX + " per Spec Item size";

    /** The metric name for evaluating the demoninator of the metric  */
    private static final String DENOMINATOR_METRIC_NAME = MetricNames.SPEC_ITEM_SIZE;

    /** Constructor (for the color-sliced metrics). */
    public SpecItemFindingsDensityMetric(FindingsCountMetric baseMetric, ETrafficLightColor color) {
        // BASE_DESCRIPTION still holds the %s placeholder for the color, so it reads "The number
        // of%s findings per 100 Spec Item size" until a color string is formatted in. With a
        // factor of 1000 the grouping format would print "1,000".
        super(baseMetric, color, BASE_NAME, BASE_DESCRIPTION, RAW_BASE_DESCRIPTION,
                DENOMINATOR_METRIC_NAME, NORMALIZATION_FACTOR);
    }

    /**
     * Constructor (used by {@link SpecItemFindingsDensityForSingleCategoryMetric}).
     */
    protected SpecItemFindingsDensityMetric(String id, String categoryName, String description,
            String rawDescription, FindingsCountMetric baseMetric, ETrafficLightColor color) {
        super(id, categoryName, BASE_NAME, description, rawDescription, baseMetric,
                color, DENOMINATOR_METRIC_NAME, NORMALIZATION_FACTOR);
    }

    /** {@inheritDoc} */
    @Override
    public void registerInSchema(MetricSchemaProxy schema) throws ProjectConfigurationException {
        // The normalization factor is handed to the record as its findingsDensity component, and
        // the numerator is the base count metric's name.
        schema.addMetric(getId(), schema.createDynamicMetricSource(
                new SpecItemFindingsDensityMetricComputation(getName(),
                        baseMetric.getName(), denominatorMetricName, normalizationFactor)),
                getName(), getDescription(), METRIC_VALUE_TYPE, METRIC_AGGREGATION);
    }

    @IndexValueClass(containedInBackup = true)
    private static record SpecItemFindingsDensityMetricComputation(String metricName,
            String nominatorMetricName, String denominatorMetricName,
            double findingsDensity) implements IDynamicMetricComputation {

        /**
         * Fixed so that serialized instances stay readable as long as the record components stay
         * compatible.
         */
        private static final long serialVersionUID = 1L;

        @Override
        public void generateValue(Object[] metrics, MetricDirectorySchema schema) {
            // Positions are looked up per call, so the computation depends only on names and works
            // with any schema that contains all three.
            final int baseMetricIndex = schema.getValuePosition(nominatorMetricName);
            final int denominatorMetricIndex = schema.getValuePosition(denominatorMetricName);

            final int targetMetricIndex = schema.getValuePosition(metricName);
            // A negative position means the name is absent from the schema. Any single missing
            // metric aborts the computation rather than writing a partial value.
            if (baseMetricIndex < 0 || denominatorMetricIndex < 0 || targetMetricIndex < 0) {
                throw new IllegalArgumentException(
                        "Unable to calculate metric %s because base metric (%s), denominator metric (%s) or target metric (%s) were not present in the schema: %s"
                        .formatted(metricName, nominatorMetricName, denominatorMetricName,
                                metricName, schema));
            }

           // Step-by-step workflow 
           try {
                // (1) Divide the findings by the denominator metric
                DivisionMetricSource divisionMetricSource = new DivisionMetricSource(
                        baseMetricIndex, denominatorMetricIndex, 0.0);
                // Step 1 writes the quotient into the target slot. Step 2 reads that same slot
                // back as its input, so the two steps cannot be swapped.
                divisionMetricSource.init(targetMetricIndex, schema);
                divisionMetricSource.generateValue(metrics, false,
                        schema.getEntry(targetMetricIndex));
     
                // (2) Multiply the quotient with the normalization factor
                NormalizationMetricSource normalizationMetricSource = new NormalizationMetricSource(
                        targetMetricIndex, findingsDensity);
                // Source and target are the same slot. For example, 3 findings with a Spec Item
                // size of 150 give 0.02 after step 1 and 2.0 after scaling by 100.
                normalizationMetricSource.init(targetMetricIndex, schema);
                normalizationMetricSource.generateValue(metrics, false,
                        schema.getEntry(targetMetricIndex));
                    
            } catch (SolmeRioException exception) {
                // generateValue declares no checked exceptions, so SolmeRioException is rethrown
                // wrapped in an unchecked exception with the metric name.
                throw new IllegalArgumentException(
                        "Unable to compute metric %s".formatted(metricName), exception);
            } 
        }
    }
}
