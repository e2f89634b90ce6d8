package com.melnevo.index.metrics.threshold;

import java.util.Optional;

import org.solmerio.engine.index.configuration.instance.MetricThreshold;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfigurationException;
import org.solmerio.engine.index.configuration.instance.MetricThresholdGroup;
import org.solmerio.engine.index.configuration.instance.MetricThresholdIdentifier;

/** Picks the threshold of a configuration that applies to a metric at a path. */
public class MetricThresholdSelectionUtils {

	/**
	 * Returns the threshold for the metric whose sub path contains the path most closely: a threshold without sub
	 * path applies to every path, one with a sub path to that path and below. Of equally close ones the first (in
	 * group and threshold order) is taken. Empty if no threshold of the metric applies.
	 */
	public static Optional<MetricThresholdIdentifier> findBestMatchingThresholdInConfiguration(
			MetricThresholdConfiguration configuration, String metricName, String path)
			throws MetricThresholdConfigurationException {
		MetricThresholdIdentifier best = null;
		int bestLength = -1;
		for (MetricThresholdGroup group : configuration.computeTransitiveMetricThresholdGroups()) {
			for (MetricThreshold threshold : group.getMetricThresholdList()) {
				if (!threshold.getMetricName().equals(metricName)) {
					continue;
				}
				int length = 0;
				if (threshold.isSubPathUsed()) {
					if (!containsPath(threshold.getSubPath(), path)) {
						continue;
					}
					length = threshold.getSubPath().length();
				}
				if (length > bestLength) {
					best = new MetricThresholdIdentifier(group, threshold);
					bestLength = length;
				}
			}
		}
		return Optional.ofNullable(best);
	}

	/** Returns whether the path is the sub path or lies below it. */
	private static boolean containsPath(String subPath, String path) {
		String prefix = subPath.endsWith("/") ? subPath.substring(0, subPath.length() - 1) : subPath;
		return path.equals(prefix) || path.startsWith(prefix + "/");
	}
}
