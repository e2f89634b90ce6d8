package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.configuration.analyses.IDynamicMetricComputation;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * An entry of a schema for {@link MetricDirectory} instances. This is the metric type identifier itself.
 *
 */
@IndexValueClass(containedInBackup = true)
public class MetricDirectorySchemaEntry implements Serializable {

	/** Version of the serialized format. */
	private static final long serialVersionUID = 1L;

	/** name of the name property */
	private static final String NAME_PROPERTY = "name";

	/** Name of the description property */
	private static final String DESCRIPTION_PROPERTY = "description";

	/** Name of the aggregation property */
	private static final String AGGREGATION_PROPERTY = "aggregation";

	/** Name of the properties property */
	private static final String PROPERTIES_PROPERTY = "properties";

	/** Name of the value type property */
	private static final String VALUE_TYPE_PROPERTY = "valueType";

	/**
	 * Metric name.
	 */
	@JsonProperty(NAME_PROPERTY)
	private final String name;

	/** description of the metric type. */
	@JsonProperty(DESCRIPTION_PROPERTY)
	private final String description;

	/** Defines how to aggregate the metric. */
	@JsonProperty(AGGREGATION_PROPERTY)
	private final EAggregation aggregation;

	/**
	 * Flags
	 */
	@JsonProperty(PROPERTIES_PROPERTY)
	private final EnumSet<EMetricProperty> properties;

	/**
	 * Type of the metric values.
	 */
	@JsonProperty(VALUE_TYPE_PROPERTY)
	private final EMetricValueType valueType;

	/**
	 * The dynamic metric computation that computes the metric value. This field is not serialized.
	 */
	@JsonIgnore
	private final @Nullable IDynamicMetricComputation dynamicMetricComputation;

	/**
	 * Constructor.
	 */
	@JsonCreator
	public MetricDirectorySchemaEntry(@JsonProperty(NAME_PROPERTY) String name,
									  @JsonProperty(DESCRIPTION_PROPERTY) String description,
									  @JsonProperty(AGGREGATION_PROPERTY) EAggregation aggregation,
									  @JsonProperty(VALUE_TYPE_PROPERTY) EMetricValueType valueType,
									  @JsonProperty(PROPERTIES_PROPERTY) EnumSet<EMetricProperty> properties) {
		// Entries created from JSON never carry a dynamic computation, because that field is not
		// serialized.
		this(name, description, aggregation, valueType, properties, null);
	}

	/**
	 * Constructor with {@link IDynamicMetricComputation}.
	 */
	public MetricDirectorySchemaEntry(String name,
									  String description,
									  EAggregation aggregation,
									  EMetricValueType valueType,
									  EnumSet<EMetricProperty> properties,
									  @Nullable IDynamicMetricComputation dynamicMetricComputation) {
		super();
		this.name = name;
		this.description = description;
		this.aggregation = aggregation;
		this.valueType = valueType;
		// The copy means later changes to the caller's set cannot alter these flags. A null set
		// throws here.
		this.properties = EnumSet.copyOf(properties);
		this.dynamicMetricComputation = dynamicMetricComputation;
	}

	/** Returns the name. */
	public String getName() {
		return name;
	}

	/** Returns the description. */
	public String getDescription() {
		return description;
	}

	/** Returns the aggregation, or NONE if no aggregation is set. */
	public EAggregation getAggregation() {
		// A missing aggregation, for example one absent from JSON, is reported as NONE.
		if (aggregation == null) {
			return EAggregation.NONE;
		}
		return aggregation;
	}

	/** Returns whether this metric should be hidden from users. */
	public boolean isHidden() {
		return hasProperty(EMetricProperty.HIDDEN);
	}

	/** Returns the type of values this represents. */
	public EMetricValueType getValueType() {
		return valueType;
	}

	/**
	 * Checks whether the entry has the given property.
	 */
	public boolean hasProperty(EMetricProperty property) {
		return properties.contains(property);
	}

	/**
	 * Returns a copy of all entry properties.
	 * 
	 * @see #hasProperty(EMetricProperty)
	 */
	public EnumSet<EMetricProperty> getProperties() {
		// A copy is returned so that callers cannot change this entry's flags.
		return EnumSet.copyOf(properties);
	}

	/**
	 * Returns the dynamic metric computation that computes the metric value.
	 */
	public Optional<IDynamicMetricComputation> getDynamicMetricComputation() {
		return Optional.ofNullable(dynamicMetricComputation);
	}

	@Override
	public int hashCode() {
		// The dynamic computation is left out of hashing and equality. Two entries that differ
		// only in that field are equal.
		return Objects.hash(name, description, aggregation, valueType, properties);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof MetricDirectorySchemaEntry) {
			MetricDirectorySchemaEntry other = (MetricDirectorySchemaEntry) obj;
			// The raw aggregation field is compared, so a null aggregation is not equal to NONE,
			// even though getAggregation reports NONE for both.
			return Objects.equals(name, other.name) &&
					Objects.equals(description, other.description) &&
					aggregation == other.aggregation &&
					valueType == other.valueType &&
					Objects.equals(properties, other.properties);
		}
		return false;
	}

	@Override
	public String toString() {
		return this.name + ":" + this.valueType;
	}

	/**
	 * Defines how to aggregate metric values.
	 */
	@ExportToTypeScript
	@IndexValueClass(containedInBackup = true)
	public enum EAggregation {
		/**
		 * Constants are written by name in Java serialization and in default Jackson output.
		 * Renaming a constant therefore affects stored entries.
		 */
		SUM,

		MIN,

		MAX,

		UNION,

		NONE;
	}

}
