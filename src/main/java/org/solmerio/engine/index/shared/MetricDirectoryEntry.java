package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.collections.UnmodifiableMap;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * An entry in a {@link MetricDirectory}. Consists of two parts: (1) an array of metric values of the element, and (2) a
 * map from the uniform paths of the children to their metric values.
 */
@IndexValueClass
public class MetricDirectoryEntry implements Serializable, Comparable<MetricDirectoryEntry> {

	/** Serialize version ID */
	private static final long serialVersionUID = 1L;

	/** Property name of uniform path */
	private static final String UNIFORM_PATH_PROPERTY = "uniformPath";

	/** Property name of metric values */
	private static final String METRIC_VALUES_PROPERTY = "metricValues";

	/** Uniform path of the element */
	@JsonProperty(UNIFORM_PATH_PROPERTY)
	private final String uniformPath;

	/**
	 * Aggregated metric values of the children (= some implementation of {@link MetricValue}. The array must only be null during construction.
	 */
	@JsonProperty(METRIC_VALUES_PROPERTY)
	@JsonDeserialize(using = MetricArrayDeserializer.class)
	@Schema(implementation = MetricValues.class)
	private @Nullable Object[] metricValues;

	/**
	 * Mapping of metric values per uniform path of child element. This is used to allow insertion/removal of children without having to aggregate all metrics of all children in the MDE.
	 */
	@JsonProperty("childMetrics")
	@JsonDeserialize(contentUsing = MetricArrayDeserializer.class)
	@Schema(implementation = ChildMetrics.class)
	private Map<String, Object[]> childMetrics = new HashMap<>();

	/** Constructor creating an empty value array of the given size. */
	public MetricDirectoryEntry(String uniformPath, int size) {
		// The array starts with every slot null, so isIncomplete returns true until each offset
		// has been set; a size of 0 gives an entry that is complete from the start.
		this.uniformPath = uniformPath;
		this.metricValues = new Object[size];
	}

	/** Constructor creating an empty value array sized for the given schema. */
	public MetricDirectoryEntry(String uniformPath, MetricDirectorySchema schema) {
		// The array length equals the schema's entry count, so offsets from the schema's
		// getValuePosition index straight into this array.
		this(uniformPath, schema.getAllEntries().size());
	}

	/** Read-constructor. */
	@JsonCreator
	public MetricDirectoryEntry(@JsonProperty(UNIFORM_PATH_PROPERTY) String uniformPath,
								@JsonProperty(METRIC_VALUES_PROPERTY) Object[] metricValues) {
		// The given array is kept as is, not copied. The child map starts empty here.
		this.uniformPath = uniformPath;
		this.metricValues = metricValues;
	}

	/** Returns an unmodifiable view of the childMetrics map */
	public UnmodifiableMap<String, Object[]> getChildMetricsMap() {
		// This is a view over the live map, so later insertions and removals show through it. The
		// arrays inside can still be written to.
		return new UnmodifiableMap<>(this.childMetrics);
	}

	/**
	 * @return The uniform path for the element described by this directory entry.
	 */
	public String getUniformPath() {
		return uniformPath;
	}

	/**
	 * Removes all metrics of one child. 
	 */
	public void removeChild(String uniformPath) {
		this.childMetrics.remove(uniformPath);
	}

	/**
	 * Inserts or updates the child metrics with a copy of the given entry's metric values.
	 */
	public void insertOrUpdateChild(MetricDirectoryEntry entry) {
		// The clone keeps later setValue calls on the child entry from changing what is stored
		// here. The clone is shallow, so the value objects themselves are shared. A child with a
		// null value array throws here.
		setChildMetrics(entry.getUniformPath(), entry.metricValues.clone());
	}

	/**
	 * Adds the given metrics to the map of child metrics.
	 */
	public void setChildMetrics(String uniformPath, Object[] values) {
		// The array is stored by reference and replaces any earlier array for the same path.
		this.childMetrics.put(uniformPath, values);
	}

	/**
	 * Set metrics of all children (overrides existing remembered state).
	 */
	public void setChildMetrics(Map<String, Object[]> childMetrics) {
		// The caller's map is adopted without copying, so the caller's later changes to it affect
		// this entry.
		this.childMetrics = childMetrics;
	}

	/**
	 * Set a value for the given location. Will overwrite any previous value.
	 */
	public void setValue(int offset, Object newValue) {
		metricValues[offset] = newValue;
	}

	/** Returns whether any child metrics are stored. */
	public boolean hasChildren() {
		return !this.childMetrics.isEmpty();
	}

	/**
	 * Collects the values set from all children in the given collection. The collection will not hold null values.
	 */
	public void appendChildValues(int offset, Collection<Object> target) {
		// Every child array must be longer than offset. The order of values follows HashMap
		// iteration and is not defined.
		for (Object[] values : childMetrics.values()) {
			if (values[offset] != null) {
				target.add(values[offset]);
			}
		}
	}

	/**
	 * Get a particular metric value.
	 * 
	 * @return null is never returned. An assertion error is thrown instead.
	 */
	public Object getValue(int offset) {
		Object value = getValueWithoutNullAssert(offset);
		CCSMAssert.isNotNull(value, "Encountered null value for metric index " + offset + " at " + uniformPath);
		return value;
	}

	/**
	 * Get the value of the metric with the given name, which must be of the given expected type.
	 */
	public <T extends Object> T getValue(MetricDirectorySchema schema, String name, Class<T> valueType) {
		int valuePosition = schema.getValuePosition(name);
		// The schema returns -1 for a name it does not contain.
		if (valuePosition < 0) {
			throw new IllegalArgumentException("Schema does not include metric for \"%s\"".formatted(name));
		}
		Object value = getValue(valuePosition);
		// The message supplier runs only on failure. getValue has already rejected null, so
		// value.getClass() cannot fail here.
		CCSMAssert.isTrue((valueType).isInstance(value), () -> "Metric value (%s: %s) is not of expected type %s".formatted(value.getClass(), value, valueType));
		return valueType.cast(value);
	}

	/**
	 * Get a particular metric value. Value may be null.
	 */
	public @Nullable Object getValueWithoutNullAssert(int offset) {
		return metricValues[offset];
	}

	/**
	 * Get a particular metric value or a default in case there is no value. In contrast to {@link #getValue(int)}, this method will not ensure that there is a value and can thus return the given defaultValue.
	 **/
	public Object getValueOrDefault(int offset, Object defaultValue) {
		if (metricValues[offset] == null) {
			return defaultValue;
		}
		return metricValues[offset];
	}

	/**
	 * Returns the metric values. May be null (!).
	 */
	public @Nullable Object[] getValues() {
		return metricValues;
	}

	@Override
	public String toString() {
		return getUniformPath() + " (" + Arrays.toString(metricValues) + ")";
	}

	@Override
	public int compareTo(MetricDirectoryEntry other) {
		// Ordering uses only the uniform path, so entries with equal paths compare as 0 even when
		// their values or children differ.
		return uniformPath.compareTo(other.uniformPath);
	}

	/**
	 * Returns metric value as a double value. Metric places must be either a Java Double or Integer.
	 */
	public double getDoubleValue(int offset) {
		Object value = getValue(offset);
		// An Integer is widened, for example 3 becomes 3.0. Any other Number type, such as Long,
		// fails the assertion below.
		if (value instanceof Integer) {
			return Double.valueOf(((Integer) value).intValue());
		}
		CCSMAssert.isInstanceOf(value, Double.class);
		return (Double) value;
	}

	/**
	 * Checks whether this contains null values for any metric.
	 */
	public boolean isIncomplete() {
		// A zero-length array gives false.
		for (Object value : metricValues) {
			if (value == null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Completely set the values for the directory entry.
	 */
	public void setValues(Object[] newValues) {
		// The array is adopted without copying, and its length is not checked against any schema.
		this.metricValues = newValues;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		MetricDirectoryEntry that = (MetricDirectoryEntry) o;
		// Arrays.equals compares the values element by element. The child maps compare their
		// Object[] values element by element as well.
		return Objects.equals(uniformPath, that.uniformPath) && Arrays.equals(metricValues, that.metricValues) && childMetricsEqual(childMetrics, that.childMetrics);
	}

	/** Compares two child metric maps, comparing the value arrays element by element. */
	private static boolean childMetricsEqual(@Nullable Map<String, Object[]> a, @Nullable Map<String, Object[]> b) {
		if (a == b) {
			return true;
		}
		if (a == null || b == null || a.size() != b.size()) {
			return false;
		}
		for (Map.Entry<String, Object[]> e : a.entrySet()) {
			if (!b.containsKey(e.getKey()) || !Arrays.equals(e.getValue(), b.get(e.getKey()))) {
				return false;
			}
		}
		return true;
	}

	/** Hashes a child metric map, hashing the value arrays by their contents. */
	private static int childMetricsHash(@Nullable Map<String, Object[]> map) {
		if (map == null) {
			return 0;
		}
		int hash = 0;
		for (Map.Entry<String, Object[]> e : map.entrySet()) {
			hash += Objects.hashCode(e.getKey()) ^ Arrays.hashCode(e.getValue());
		}
		return hash;
	}

	@Override
	public int hashCode() {
		// Both parts match equals. Child arrays are hashed by their contents, which is consistent
		// with how equals compares them.
		int result = Objects.hash(uniformPath, childMetricsHash(childMetrics));
		result = 31 * result + Arrays.hashCode(metricValues);
		return result;
	}

	/**
	 * This class just models the entries in {@link #metricValues} for generating documentation.
	 */
	@Schema(oneOf = { Number.class, Assessment.class, String.class })
	public interface MetricValue {
		// marker interface only
	}

	/**
	 * These marker types exist only to describe the JSON shape for schema generation. They are
	 * never instantiated.
	 */
	@ArraySchema(schema = @Schema(implementation = MetricValue.class))
	public interface MetricValues extends List<MetricValue> {
		// marker interface only
	}

	private interface ChildMetrics extends Map<String, MetricValues> {
		// marker interface only
	}

}
