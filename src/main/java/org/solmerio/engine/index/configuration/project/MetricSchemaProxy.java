package org.solmerio.engine.index.configuration.project;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.analyses.IDynamicMetricComputation;
import org.solmerio.engine.index.resource.metrics.AssessedRange;
import org.solmerio.engine.index.resource.metrics.CounterSetValueCountMetricSource;
import org.solmerio.engine.index.resource.metrics.DivisionMetricSource;
import org.solmerio.engine.index.resource.metrics.DoubleAssessorMetricSource;
import org.solmerio.engine.index.resource.metrics.DynamicMetricSource;
import org.solmerio.engine.index.resource.metrics.IMetricSource;
import org.solmerio.engine.index.resource.metrics.IndexMetricSource;
import org.solmerio.engine.index.resource.metrics.MetricSchemaIndex;
import org.solmerio.engine.index.resource.metrics.NormalizationMetricSource;
import org.solmerio.engine.index.resource.metrics.RangedDivisionMetricSource;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.reflect.ReflectionUtils;

/**
 * Proxy class for typing to a {@link MetricDirectorySchema}. This ensures that metrics are
 * not added twice and that all metric sources referenced by other means exist.
 */
public class MetricSchemaProxy {

	/** The numeric ID of the project this schema belongs to. */
	private final InternalProjectId projectId;

	/** Schema entries, in the order the metrics were added. */
	private final List<MetricDirectorySchemaEntry> schemaEntries = new ArrayList<>();

	/** Metric sources, in the order the metrics were added. */
	private final List<IMetricSource> metricSources = new ArrayList<>();

	/** Mapping from metric names to their index in the metrics list. */
	private final Map<String, Integer> metricNameToIndex = new HashMap<>();


	/** Create new Metric Schema Proxy for the provided {@link InternalProjectId} */
	MetricSchemaProxy(InternalProjectId projectId) {
		this.projectId = projectId;
	}

	/** Adds a new metric of the provided numeric type. */
	public void addNumericMetric(String name, String displayName, String displayDescription,
	        MetricDirectorySchemaEntry.EAggregation aggregation, EMetricProperty... properties)
	        throws ProjectConfigurationException {
		// A plain numeric metric reads the index value stored under its own name.
		addMetric(name, createMetricIndexSource(name), displayName, displayDescription,
		        EMetricValueType.NUMERIC, aggregation, properties);
	}

	/** Adds a new metric of the provided type, backed by the metricSource. */
	public void addMetric(String metricName, IMetricSource metricSource, String displayName, String displayDescription,
	        EMetricValueType metricValueType, MetricDirectorySchemaEntry.EAggregation aggregation,
	        EMetricProperty... metricProperties) throws ProjectConfigurationException {
		// All checks run before any list or map is changed, so a rejected metric leaves the proxy
		// untouched.
		if (metricNameToIndex.containsKey(metricName)) {
			throw new ProjectConfigurationException(
			        "Metric name " + metricName + " already used in project " + projectId);
		}

		if (aggregation == null) {
			throw new ProjectConfigurationException("Aggregation for metric " + metricName + " is not provided!");
		}
		if (!metricValueType.supportsAggregation(aggregation)) {
			throw new ProjectConfigurationException("Metric name " + metricName + " of type " + metricValueType
			        + " does not support " + aggregation + " aggregation in project " + projectId);
		}

		// The offset is the metric's position in both schemaEntries and metricSources, and
		// metricNameToIndex records it. For example, the third metric added gets offset 2. All
		// three collections must stay aligned, because derived sources address metrics by this
		// offset.
		int metricOffset = metricSources.size();
		metricNameToIndex.put(metricName, metricOffset);

		// The set starts from noneOf and then has values added, so an empty varargs array works.
		// EnumSet.copyOf would throw on an empty non-EnumSet collection.
		EnumSet<EMetricProperty> properties = EnumSet.noneOf(EMetricProperty.class);
		properties.addAll(Arrays.asList(metricProperties));
		// A source that implements IDynamicMetricComputation is passed into the entry as well.
		schemaEntries.add(new MetricDirectorySchemaEntry(displayName, displayDescription, aggregation, metricValueType,
		        properties, ReflectionUtils.castIfPossible(metricSource, IDynamicMetricComputation.class)));

		try {
			// the schema passed here already contains the new entry
			metricSource.init(metricOffset, new MetricDirectorySchema(schemaEntries));
		} catch (SolmeRioException e) {
			schemaEntries.remove(metricOffset);
			metricNameToIndex.remove(metricName);
			throw new ProjectConfigurationException(e);
		}

		// The source is added after init, which is why metricSources.size() above equals the new
		// entry's offset.
		metricSources.add(metricSource);
	}

	/**
	 * Creates a simple index metric source. Underlying numeric metrics must be
	 * added to the schema.
	 */
	public IMetricSource createMetricIndexSource(String metricName) {
		return new IndexMetricSource(metricName);
	}


	/**
	 * Creates a division metric source. Underlying numeric metrics must be added to
	 * the schema. Will produce 0 if the denominator is zero.
	 */
	public IMetricSource createDivisionMetricSource(String numeratorName, String denominatorName)
			throws ProjectConfigurationException {
		// The default of 0.0 is what the division yields for a zero denominator.
		return createDivisionMetricSource(numeratorName, denominatorName, 0.0);
	}


	/**
	 * Creates a division metric source. Underlying numeric metrics must be added to
	 * the schema. Will produce {@code defaultValueIfDenominatorZero} if the
	 * denominator is zero.
	 */
	public IMetricSource createDivisionMetricSource(String numeratorName, String denominatorName,
			double defaultValueIfDenominatorZero) throws ProjectConfigurationException {
		// Referenced metrics must already have been added. A derived metric can therefore only use
		// metrics added before it, and the order of add calls matters.
		checkMetricName(numeratorName);
		checkMetricName(denominatorName);
		// Indices are resolved now, and checkMetricName guarantees both lookups are non-null
		// before unboxing.
		return new DivisionMetricSource(metricNameToIndex.get(numeratorName),
				metricNameToIndex.get(denominatorName), defaultValueIfDenominatorZero);
	}


	/**
	 * Creates a ranged division metric source. Underlying numeric metrics must be
	 * added to the schema. Will produce {@code defaultValueIfDenominatorZero} if the
	 * denominator is zero. The produced value will be cropped to the range
	 * {@code [minValue, maxValue]}.
	 */
	public IMetricSource createRangedDivisionMetricSource(String numeratorName, String denominatorName,
			double defaultValueIfDenominatorZero, double minValue, double maxValue)
			throws ProjectConfigurationException {
		checkMetricName(numeratorName);
		checkMetricName(denominatorName);
		return new RangedDivisionMetricSource(metricNameToIndex.get(numeratorName),
				metricNameToIndex.get(denominatorName), defaultValueIfDenominatorZero, minValue, maxValue);
	}

	/**
	 * Creates a normalization metric source to reinterpret an existing metric in
	 * another scale.
	 */
	public IMetricSource createNormalizationMetricSource(String metricName, double normalizationFactor)
	        throws ProjectConfigurationException {
		checkMetricName(metricName);
		return new NormalizationMetricSource(metricNameToIndex.get(metricName), normalizationFactor);
	}

	/** Creates a dynamic metric source backed by the given computation. */
	public IMetricSource createDynamicMetricSource(IDynamicMetricComputation computation) {
		// There is no name check here because this source references no other metric by name.
		return new DynamicMetricSource(computation);
	}

	/**
	 * Checks that the metric name is already added to metrics schema. If not, throws
	 * exception.
	 */
	private void checkMetricName(String metricName) throws ProjectConfigurationException {
		if (!metricNameToIndex.containsKey(metricName)) {
			throw new ProjectConfigurationException(
			        "Metric of name " + metricName + " not found in project " + projectId);
		}
	}

	/**
	 * Creates an assessment metric source.
	 *
	 * @param valueMetric
	 *            Name of the metric holding the assessment values.
	 * @param sizeMetric
	 *            Name of metric holding the size metric for the assessment.
	 * @param assessedRanges
	 *            Range descriptions of the assessment.
	 */
	public IMetricSource createAssessmentMetricSource(String valueMetric, String sizeMetric,
	        AssessedRange[] assessedRanges) throws ProjectConfigurationException {
		checkMetricName(valueMetric);
		checkMetricName(sizeMetric);

		// Arrays.asList is a view backed by the array, so later writes to assessedRanges are
		// visible to the source.
		return new DoubleAssessorMetricSource(metricNameToIndex.get(valueMetric), metricNameToIndex.get(sizeMetric),
		        Arrays.asList(assessedRanges));
	}

	/**
	 * Creates a metric source that counts values of a counter set metric for the
	 * given keys.
	 *
	 * @param metricName the metric containing the counter set as key-value pairs.
	 * @param keys       the keys that are considered.
	 */
	public IMetricSource createCounterSetValueSizeMetricSource(String metricName, String[] keys)
			throws ProjectConfigurationException {
		checkMetricName(metricName);

		return new CounterSetValueCountMetricSource(metricNameToIndex.get(metricName),
				keys);
	}

	/**
	 * Creates the schema index entries and metric sources in the MetricSchemaIndex
	 *
	 * @throws StorageException when unable to access the index
	 */
	void persistTo(MetricSchemaIndex metricSchemaIndex) throws StorageException {
		// Entries are persisted in the order they were added, matching the offsets stored in the
		// sources.
		metricSchemaIndex.setSchema(new MetricDirectorySchema(schemaEntries));
		metricSchemaIndex.setMetricSources(metricSources);
	}
}
