/*
 * Carries a quality indicator's name, an optional old name, added and removed analysis groups,
 * per-group differences and other changed options, each under a fixed JSON property, and reports
 * whether any of them records a change.
 */
package org.solmerio.engine.index.configuration.instance;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;

/** Represents the difference of two {@link QualityIndicator}s (or lack thereof). */
public record QualityIndicatorDifference(
		@JsonProperty("name") String name,
		@JsonProperty("oldName") @Nullable String oldName,
		@JsonProperty("addedAnalysisGroups") List<AnalysisGroup> addedAnalysisGroups,
		@JsonProperty("removedAnalysisGroups") List<AnalysisGroup> removedAnalysisGroups,
		@JsonProperty("analysisGroupsDifference") List<AnalysisGroupDifference> analysisGroupDifferences,
		@JsonProperty("changesOtherOptions") List<String[]> changesOtherOptions) {

	/** @return true if the {@link QualityIndicatorDifference} has no difference. */
	public boolean isEmpty() {
		// The name counts as unchanged when oldName is null, empty or equal to name; for example,
		// name "A" with oldName "", all lists empty and every group difference empty gives true,
		// and an empty difference list passes allMatch.
		return (name.equals(oldName) || oldName == null || oldName.isEmpty())
				&& addedAnalysisGroups.isEmpty()
				&& removedAnalysisGroups.isEmpty()
				&& changesOtherOptions.isEmpty()
				&& analysisGroupDifferences.stream()
						.allMatch(AnalysisGroupDifference::isEmpty);
	}
}
