package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Schema for metric directory. Defines each metric stored in a {@link MetricDirectory} and its place in the internal array backing the directory.
 */
@IndexValueClass
public class MetricDirectorySchema implements Serializable {

	/**
	 * Empty schema with no entries.
	 */
	public static final MetricDirectorySchema EMPTY = new MetricDirectorySchema(Collections.emptyList());

	/** Property name of the schema entries. */
	private static final String ENTRIES_PROPERTY = "entries";

	/** Version of the serialized format. */
	private static final long serialVersionUID = 1L;

	/**
	 * Value position returned in case a metric is not contained in the schema.
	 */
	public static final int NOT_AVAILABLE_VALUE_POSITION = -1;

	/**
	 * The entries in this schema.
	 */
	@JsonProperty(ENTRIES_PROPERTY)
	private final List<MetricDirectorySchemaEntry> entries;

	/**
	 * Lazily created map from metric names to their {@link #entries} index.
	 */
	private transient Map<String, Integer> metricNameToIndex;

	/**
	 * Lazily created copy of this schema that only contains the hidden subset of this schema's metrics.
	 */
	private transient MetricDirectorySchema hiddenSchema;

	/**
	 * Lazily created copy of this schema that only contains the public subset of this schema's metrics.
	 */
	private transient MetricDirectorySchema publicSchema;

	/** Constructor. */
	@JsonCreator
	public MetricDirectorySchema(@JsonProperty(ENTRIES_PROPERTY) Collection<MetricDirectorySchemaEntry> entries) {
		// The copy means the caller's later changes cannot move metric offsets, which keeps the
		// lazy caches below valid.
		this.entries = new ArrayList<>(entries);
	}

	/**
	 * Returns a single entry.
	 */
	public MetricDirectorySchemaEntry getEntry(int index) {
		return entries.get(index);
	}

	/**
	 * Returns a single entry by its name, or null if there is none.
	 */
	public MetricDirectorySchemaEntry getEntry(String name) {
		int valuePosition = getValuePosition(name);
		// This also covers names that were never in the schema, so callers must handle null.
		if (valuePosition == NOT_AVAILABLE_VALUE_POSITION) {
			return null;
		}
		return getEntry(valuePosition);
	}

	/**
	 * Returns all entries of this schema.
	 */
	public UnmodifiableList<MetricDirectorySchemaEntry> getAllEntries() {
		return CollectionUtils.asUnmodifiable(entries);
	}

	/**
	 * Returns a schema that contains only non-hidden entries of this schema. If all entries are non-hidden, it returns this instance instead.
	 */
	public synchronized MetricDirectorySchema extractPublicSchema() {
		if (publicSchema == null) {
			// The result is cached. Entries never change after construction, so the cached
			// subschema stays valid. Synchronization ensures it is computed only once.
			publicSchema = extractSchema(Predicate.not(MetricDirectorySchemaEntry::isHidden));
		}
		return publicSchema;
	}

	/**
	 * Returns a schema that contains only hidden entries of this schema. If all entries are hidden, it returns this instance instead.
	 */
	public synchronized MetricDirectorySchema extractHiddenSchema() {
		if (hiddenSchema == null) {
			hiddenSchema = extractSchema(MetricDirectorySchemaEntry::isHidden);
		}
		return hiddenSchema;
	}

	/** Extract a subschema of this schema that matches the filter. */
	private MetricDirectorySchema extractSchema(Predicate<MetricDirectorySchemaEntry> entryFilter) {
		var matchingEntries = entries.stream().filter(entryFilter).toList();
		// When every entry matches, this instance is returned rather than a copy. An empty schema
		// therefore always returns itself.
		if (matchingEntries.size() == entries.size()) {
			return this;
		}
		// Offsets in the subschema are renumbered from 0, so they differ from this schema's
		// offsets for the same metric.
		return new MetricDirectorySchema(matchingEntries);
	}

	/**
	 * Returns the number of entries in this schema.
	 */
	public int size() {
		return entries.size();
	}

	/**
	 * Returns the value offset for a metric name.
	 *
	 * @return the offset of the metric in metric value arrays, or {@link #NOT_AVAILABLE_VALUE_POSITION} if the metric is not in the schema.
	 */
	public synchronized int getValuePosition(String name) {
		if (metricNameToIndex == null) {
			// The map is built on first lookup and rebuilt after deserialization because it is
			// transient. toUnmodifiableMap throws on duplicate names, so names must be unique.
			metricNameToIndex = IntStream.range(0, entries.size()).boxed().collect(Collectors.toUnmodifiableMap(i -> entries.get(i).getName(), Function.identity()));
		}

		Integer result = metricNameToIndex.get(name);
		if (result == null) {
			return NOT_AVAILABLE_VALUE_POSITION;
		}
		return result;
	}

	@Override
	public String toString() {
		return entries.toString();
	}

}
