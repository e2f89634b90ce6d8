package org.solmerio.engine.index.configuration.analyses;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.project.MetricSchemaProxy;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.service.shared.data.EFindingBlacklistType;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * Number of blacklist entries for a certain {@link EFindingBlacklistType}s.
 */
public class BlacklistCountMetric extends FindingsMetricBase {

	/**
	 * Base name of the metric. Color will be added to the name for choosing this
	 * one.
	 */
	public static final String BASE_NAME = "Number of %s Findings";

	/**
	 * BaseDescription of the metric. Color will be added to the name for choosing
	 * this one.
	 */
	private static final String BASE_DESCRIPTION = "The number of %s %sfindings";

	/** Types counted in this metric. */
	private final Set<EFindingBlacklistType> blacklistTypes;

	/** Private constructor. */
	private BlacklistCountMetric(String id, String name, String description, ETrafficLightColor color,
			Set<EFindingBlacklistType> blacklistTypes) {
		super(id, name, description, color);
		this.blacklistTypes = blacklistTypes;
	}

	/** Creates a metric for entries that flag a finding as tolerated. */
	public static BlacklistCountMetric tolerated(ETrafficLightColor color) {
		return createBlacklistCountMetric("tolerated", EFindingBlacklistType.TOLERATION, color);
	}

	/** Creates a metric for entries that flag a finding as false positive. */
	public static BlacklistCountMetric falsePositive(ETrafficLightColor color) {
		return createBlacklistCountMetric("false positive", EFindingBlacklistType.FALSE_POSITIVE, color);
	}

	/**
	 * Creates a metric for entries that flag a finding as false positive or
	 * tolerated.
	 */
	public static BlacklistCountMetric all(ETrafficLightColor color) {
		// The name uses "flagged" while the description spells out "tolerated and false positive";
		// every EFindingBlacklistType is counted.
		return createBlacklistCountMetric("flagged", "tolerated and false positive",
				EnumSet.allOf(EFindingBlacklistType.class), color);
	}

	/**
	 * Creates a metric from the {@code readableName} and {@code blacklistType}.
	 */
	private static BlacklistCountMetric createBlacklistCountMetric(String readableName,
			EFindingBlacklistType blacklistType, ETrafficLightColor color) {
		// A single-type metric uses the same readable text for name and description.
		return createBlacklistCountMetric(readableName, readableName, Collections.singleton(blacklistType), color);
	}

	/**
	 * Creates a metric from the {@code readableName} and {@code blacklistTypes}.
	 */
	private static BlacklistCountMetric createBlacklistCountMetric(String readableName, String readableDescription,
			Set<EFindingBlacklistType> blacklistTypes, ETrafficLightColor color) {
		// For example, "tolerated" gives "Number of tolerated Findings".
		String baseName = String.format(BASE_NAME, readableName);

		String name = baseName + MetricNames.getColorString(color, " (", ")", true);

		// The ID is derived from both the base name and the color string, not from the full
		// display name.
		String id = generateIdFromName(baseName, MetricNames.getColorString(color));

		// The second placeholder is the color followed by a space, or empty. For example, for
		// tolerated() this gives "The number of tolerated <color> findings".
		String description = String.format(BASE_DESCRIPTION, readableDescription,
				MetricNames.getColorString(color, "", " "));

		return new BlacklistCountMetric(id, name, description, color, blacklistTypes);
	}

	/** Registers a dynamic blacklist count metric to the metric schema. */
	@Override
	public void registerInSchema(MetricSchemaProxy schema) throws ProjectConfigurationException {
		// Counts are summed when aggregated over directories.
		schema.addMetric(getId(), schema.createMetricIndexSource(getId()), getName(), getDescription(),
				EMetricValueType.NUMERIC, MetricDirectorySchemaEntry.EAggregation.SUM,
				EMetricProperty.ARCHITECTURE_RELEVANT);
	}

	/**
	 * Returns whether this metric will count blacklist entries of
	 * {@code blacklistType}.
	 */
	public boolean isForType(EFindingBlacklistType blacklistType) {
		// For a metric made by all(), this returns true for every type.
		return blacklistTypes.contains(blacklistType);
	}
}
