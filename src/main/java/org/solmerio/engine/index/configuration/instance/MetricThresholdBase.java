package org.solmerio.engine.index.configuration.instance;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Base class for storing metric thresholds that will be used to assess source code values.
 */
@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
public abstract class MetricThresholdBase extends NamedConfigurableObjectBase {

	/**
	 * ID for serialization.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Separator to identify hierarchy of the sub path.
	 */
	private static final String PATH_SEPARATOR = "/";

	/**  A custom display name for the used metric. If not set, the metric name is used. */
	@JsonProperty("customName")
	private @Nullable String customName;

	/** The yellow threshold, i.e., the level which the metric's value must not exceed in order to be ok. */
	@JsonProperty("thresholdYellow")
	private @Nullable Double thresholdYellow;

	/** The red threshold, i.e., the level which the metric's value must not exceed in order to not be critical. */
	@JsonProperty("thresholdRed")
	private @Nullable Double thresholdRed;

	/** The sub path that the metric lies in. */
	@JsonProperty("subPath")
	private @Nullable String subPath;

	/**
	 * Specifies the source (type) of the metric, e.g. code or test implementation
	 */
	@JsonProperty("metricSchemaSource")
	private EMetricSchemaSource metricSchemaSource = EMetricSchemaSource.CODE_METRICS;

	/** Determines the assessment of values by this threshold config. */
	@JsonProperty("assessmentSpecification")
	private EAssessmentSpecification assessmentSpecification = EAssessmentSpecification.DEFAULT;

	/** Specifies non-default thresholding behavior. */
	@JsonProperty("evaluationOptions")
	private final Set<EThresholdEvaluationOption> evaluationOptions = EnumSet.noneOf(EThresholdEvaluationOption.class);

	/**
	 * Creates a threshold for the given metric. Only for deserialization use, should not be used in Java code!
	 */
	public MetricThresholdBase(String metricName) {
		// The metric name is stored as the inherited object name, which getMetricName returns.
		super(metricName);
	}

	/**
	 * Copies the relevant data from the given {@link MetricThresholdBase}.
	 */
	protected MetricThresholdBase(MetricThresholdBase metricThreshold, Double thresholdYellow, Double thresholdRed) {
		// Copies the metric settings of the source but takes both thresholds from the arguments.
		this(metricThreshold.getMetricName());
		this.customName = metricThreshold.getCustomName();
		subPath = metricThreshold.getSubPath();
		metricSchemaSource = metricThreshold.getMetricSchemaSource();
		assessmentSpecification = metricThreshold.getAssessmentSpecification();
		// Copies the set's contents, so later changes to either threshold's options do not affect
		// the other.
		evaluationOptions.addAll(metricThreshold.getEvaluationOptions());
		this.thresholdYellow = thresholdYellow;
		this.thresholdRed = thresholdRed;
	}

	/** Sets the {@link #thresholdYellow}. */
	public void setThresholdYellow(Double thresholdYellow) {
		this.thresholdYellow = thresholdYellow;
	}

	/** Sets the {@link #thresholdRed}. */
	public void setThresholdRed(Double thresholdRed) {
		this.thresholdRed = thresholdRed;
	}

	/** Returns whether any threshold is set. */
	public boolean isAnyThresholdSet() {
		// A threshold with neither color set assesses nothing.
		return thresholdYellow != null || thresholdRed != null;
	}

	/** Returns the sub path. */
	public String getSubPath() {
		return subPath;
	}

	/** Sets the sub path. */
	public void setSubPath(String subPath) {
		this.subPath = subPath;
	}

	/** Returns whether the sub path is non-empty. */
	public boolean isSubPathUsed() {
		// Both null and the empty string count as no sub path.
		return !StringUtils.isEmpty(subPath);
	}

	@Override
	@Deprecated
	public String getName() {
		// Kept only to mark the inherited name as the metric name; callers should use
		// getMetricName.
		return super.getName();
	}

	/** Returns the name of the metric. */
	public String getMetricName() {
		return super.getName();
	}

	/** Returns the custom name. */
	public String getCustomName() {
		return customName;
	}

	/** Sets the custom name. */
	public void setCustomName(String customName) {
		this.customName = customName;
	}

	/** Returns the custom name or metric name in case custom name is empty. */
	public String getDisplayName() {
		// An empty custom name is treated like an unset one and falls back to the metric name.
		if (!StringUtils.isEmpty(getCustomName())) {
			return getCustomName();
		}
		return getMetricName();
	}

	/** Returns the yellow threshold. */
	public Double getThresholdYellow() {
		return thresholdYellow;
	}

	/** Returns the red threshold. */
	public Double getThresholdRed() {
		return thresholdRed;
	}

	/** Returns whether the yellow threshold is set. */
	public boolean isYellowThresholdSet() {
		return thresholdYellow != null;
	}

	/** Returns whether the red threshold is set. */
	public boolean isRedThresholdSet() {
		return thresholdRed != null;
	}

	/**
	 * Set the source for the metric schema
	 */
	public void setMetricSchemaSource(EMetricSchemaSource metricSchemaSource) {
		this.metricSchemaSource = metricSchemaSource;
	}

	/**
	 * Get the source for the metric schema
	 */
	public EMetricSchemaSource getMetricSchemaSource() {
		return metricSchemaSource;
	}

	/** Returns the assessment specification. */
	public EAssessmentSpecification getAssessmentSpecification() {
		return assessmentSpecification;
	}

	/** Sets the assessment specification. */
	public void setAssessmentSpecification(EAssessmentSpecification assessmentSpecification) {
		this.assessmentSpecification = assessmentSpecification;
	}

	/** Returns evaluation options. Never null. */
	public Set<EThresholdEvaluationOption> getEvaluationOptions() {

		// If the set holds a null element, an empty set is returned instead, so callers never see
		// null entries.
		if(evaluationOptions.contains(null)) {
			return EnumSet.noneOf(EThresholdEvaluationOption.class);
		}

		// The live set is returned, so adding to it changes this threshold.
		return evaluationOptions;
	}

	/** Sets evaluation option. */
	public void setEvaluationOption(EThresholdEvaluationOption evaluationOption) {
		evaluationOptions.add(evaluationOption);
	}

	/** Add evaluation options to set of current evaluation options */
	public void setEvaluationOptions(Collection<EThresholdEvaluationOption> evaluationOptions) {
		// Merges into the current set; options already present are kept despite the setter name.
		this.evaluationOptions.addAll(evaluationOptions);
	}

	/** Validates the contents of this metric threshold. */
	public void validate() throws MetricThresholdConfigurationException {
		// The field has a default but can still be null after deserialization or an explicit
		// setter call.
		if (assessmentSpecification == null) {
			throw new MetricThresholdConfigurationException("Assessment specification is not set");
		}

		// A sub path must start with the source's prefix; only sources with an empty prefix accept
		// a missing one.
		if (!metricSchemaSource.isSubPathValid(subPath)) {
			throw new MetricThresholdConfigurationException(
					"Invalid sub path for threshold with metric from source " + metricSchemaSource
							+ ". Sub path is: " + subPath);
		}
	}

	/**
	 * Changes threshold values where necessary, e.g. ensure correct sub path scheme
	 */
	public void adjustValues() {
		// Currently only normalizes the sub path; other adjustments belong here as well.
		ensureCorrectSubPath();
	}

	/** Ensures that the subPath is using forward slashes only */
	private void ensureCorrectSubPath() {
		if (isSubPathUsed()) {
			// Turns Windows separators into forward slashes, e.g. "src\\main" becomes "src/main".
			subPath = subPath.replace("\\", PATH_SEPARATOR);
		}
	}

	@Override
	public String toString() {
		return "MetricThresholdBase [displayName=" + getDisplayName() + ", metricName=" + getMetricName()
				+ ", customName=" + customName + "]";
	}

}
