/*
 * Holds the changes found between two analysis profiles (languages, tools, quality indicators,
 * other options and description), and isEmpty reports whether any of them count as a real change.
 */
package org.solmerio.engine.index.configuration.instance;

import com.fasterxml.jackson.annotation.JsonProperty;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.configuration.model.EAnalysisTool;

/**
 * A record that holds diff information generated for a {@link AnalysisProfile}.
 */
public record AnalysisProfileDifference(
		@JsonProperty("languagesAdded") Set<ELanguage> languagesAdded,
		@JsonProperty("languagesRemoved") Set<ELanguage> languagesRemoved,
		@JsonProperty("toolsAdded") Set<EAnalysisTool> toolsAdded,
		@JsonProperty("toolsRemoved") Set<EAnalysisTool> toolsRemoved,
		@JsonProperty("qualityIndicatorRenames") List<String[]> qualityIndicatorRenames,
		@JsonProperty("addedQualityIndicators") Set<QualityIndicator> addedQualityIndicators,
		@JsonProperty("removedQualityIndicators") Set<QualityIndicator> removedQualityIndicators,
		@JsonProperty("qualityIndicatorDifference") List<QualityIndicatorDifference> qualityIndicatorDifference,
		@JsonProperty("changesOtherOptions") List<String[]> changesOtherOptions,
		@JsonProperty("descriptionDiff") String[] descriptionDiff) {

	/**
	 * Returns whether this difference contains no changes.
	 */
	public boolean isEmpty() {
		// The description counts as unchanged when the array has at most one element, or exactly
		// three elements whose second and third are each null or empty; the first element is never
		// looked at. For example, {"x", "", null} is unchanged, while any two-element array counts
		// as a change.
		boolean descriptionUnchanged = descriptionDiff.length <= 1
				|| descriptionDiff.length == 3 && (
				(descriptionDiff[1] == null || descriptionDiff[1].isEmpty()) &&
						(descriptionDiff[2] == null || descriptionDiff[2].isEmpty()));
		// qualityIndicatorDifference may still hold entries, provided each of them is empty
		// itself; an empty list also passes allMatch.
		return addedQualityIndicators.isEmpty()
				&& changesOtherOptions.isEmpty()
				&& descriptionUnchanged
				&& languagesAdded.isEmpty()
				&& languagesRemoved.isEmpty()
				&& qualityIndicatorDifference.stream().allMatch(QualityIndicatorDifference::isEmpty)
				&& qualityIndicatorRenames.isEmpty()
				&& removedQualityIndicators.isEmpty()
				&& toolsAdded.isEmpty()
				&& toolsRemoved.isEmpty();
	}
}
