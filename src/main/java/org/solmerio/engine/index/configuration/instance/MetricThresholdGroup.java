package org.solmerio.engine.index.configuration.instance;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * A named, ordered group of metric thresholds within a {@link MetricThresholdConfiguration}.
 */
@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
public class MetricThresholdGroup extends NamedConfigurableObjectBase {

	/** ID for serialization. */
	private static final long serialVersionUID = 1L;

	/** The thresholds of this group in display order. */
	@JsonProperty("metricThresholds")
	private final List<MetricThreshold> metricThresholds = new ArrayList<>();

	/** Constructor. */
	@JsonCreator
	public MetricThresholdGroup(@JsonProperty("name") String name) {
		super(name);
	}

	/** Returns the thresholds of this group (the list itself, in display order). */
	public List<MetricThreshold> getMetricThresholdList() {
		return metricThresholds;
	}
}
