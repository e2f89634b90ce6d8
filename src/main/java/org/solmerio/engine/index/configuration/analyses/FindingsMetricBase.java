package org.solmerio.engine.index.configuration.analyses;

import java.util.Arrays;
import java.util.Locale;
import java.util.stream.Collectors;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.project.MetricSchemaProxy;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for the metrics derived from findings (counts and densities), optionally restricted to
 * findings of one color.
 */
public abstract class FindingsMetricBase {

	/** The id of the metric in the metric schema. */
	protected final String id;

	/** The readable name of the metric. */
	protected final String name;

	/** The description of the metric. */
	protected final String description;

	/** The color of the counted findings; {@link ETrafficLightColor#UNKNOWN} for all findings. */
	protected final ETrafficLightColor color;

	/** Constructor. */
	protected FindingsMetricBase(String id, String name, String description, ETrafficLightColor color) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.color = color;
	}

	/**
	 * Creates an id from the given name parts: the non-empty parts are joined by '-', white space
	 * becomes '-', and all is lower case. For example, ("Number of Findings", "red") gives
	 * "number-of-findings-red".
	 */
	protected static String generateIdFromName(String... nameParts) {
		return Arrays.stream(nameParts).filter(part -> !StringUtils.isEmpty(part))
				.map(part -> part.trim().replaceAll("\\s+", "-").toLowerCase(Locale.ROOT))
				.collect(Collectors.joining("-"));
	}

	/** Returns {@link #id}. */
	public String getId() {
		return id;
	}

	/** Returns {@link #color}. */
	public ETrafficLightColor getColor() {
		return color;
	}

	/** Returns {@link #name}. */
	public String getName() {
		return name;
	}

	/** Returns {@link #description}. */
	public String getDescription() {
		return description;
	}

	/** Registers this metric in the given metric schema. */
	public abstract void registerInSchema(MetricSchemaProxy schema) throws ProjectConfigurationException;
}
