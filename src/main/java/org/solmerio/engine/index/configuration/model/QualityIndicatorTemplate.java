package org.solmerio.engine.index.configuration.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Template for a quality indicator, which is a preset of groups that can be
 * chosen in an Analyzer config.
 */
public class QualityIndicatorTemplate extends ConfigurationBase {

	/** The name of this quality indicator template. */
	@JsonProperty("name")
	private final String name;

	/** The names of the analysis groups. */
	@JsonProperty("groupNames")
	private final List<String> groupNames = new ArrayList<>();

	/** Whether this quality indicator's findings count metric should be enabled. */
	@JsonIgnore
	@ConfigExposed(name = "Number of Findings", description = "Enables metric for the number of findings for this quality indicator.")
	public boolean qualityIndicatorFindingsCountMetric = false;

	/** Whether this quality indicator's findings density metric should be enabled. */
	@JsonIgnore
	@ConfigExposed(name = "Findings Density", description = "Enables metric for the findings density for this quality indicator.")
	public boolean qualityIndicatorFindingsDensityMetric = false;

	/** Whether this quality indicator's finding red counts metric should be enabled. */
	@JsonIgnore
	@ConfigExposed(name = "Number of Findings (Red)", description = "Enables metric for the number of red findings for this quality indicator.")
	public boolean qualityIndicatorFindingsCountRedMetric = false;

	/**
	 * Whether this quality indicator's finding red densities metric should be
	 * enabled.
	 */
	@JsonIgnore
	@ConfigExposed(name = "Findings Density (Red)", description = "Enables metric for the red findings density for this quality indicator.")
	public boolean qualityIndicatorFindingsDensityRedMetric = false;

	/** Whether this quality indicator's finding yellow counts metric should be enabled. */
	@JsonIgnore
	@ConfigExposed(name = "Number of Findings (Yellow)", description = "Enables metric for the number of yellow findings for this quality indicator.")
	public boolean qualityIndicatorFindingsCountYellowMetric = false;

	/**
	 * Whether this quality indicator's finding yellow densities metric should be
	 * enabled.
	 */
	@JsonIgnore
	@ConfigExposed(name = "Findings Density (Yellow)", description = "Enables metric for the yellow findings density for this quality indicator.")
	public boolean qualityIndicatorFindingsDensityYellowMetric = false;

	/** Whether this quality indicator's spec item findings density metric should be enabled. */
	@JsonIgnore
	@ConfigExposed(name = "Spec Item Findings Density", description = "Enables metric for the spec item findings density for this quality indicator.")
	public boolean qualityIndicatorSpecItemFindingsDensityMetric = false;

	/**
	 * Whether this quality indicator's spec item findings red densities metric should
	 * be enabled.
	 */
	@JsonIgnore
	@ConfigExposed(name = "Spec Item Findings Density (Red)", description = "Enables metric for the red spec item findings density for this quality indicator.")
	public boolean qualityIndicatorSpecItemFindingsDensityRedMetric = false;

	/**
	 * Whether this quality indicator's spec item finding yellow densities metric should
	 * be enabled.
	 */
	@JsonIgnore
	@ConfigExposed(name = "Spec Item Findings Density (Yellow)", description = "Enables metric for the yellow spec item findings density for this quality indicator.")
	public boolean qualityIndicatorSpecItemFindingsDensityYellowMetric = false;

	/** Constructor. */
	public QualityIndicatorTemplate(String name, AnalysisGroupDescriptor... groups) {
		// The name is assigned before the groups are added, and autoExpose runs only after both
		// are set.
		this.name = name;
		for (AnalysisGroupDescriptor group : groups) {
			// Each group must already be registered, or the assertion in addGroup fails.
			addGroup(group);
		}

		autoExpose();
	}

	/** Returns {@link #name}. */
	public String getName() {
		return name;
	}

	/**
	 * Adds the given group to {@link #groupNames}.
	 */
	public void addGroup(AnalysisGroupDescriptor group) {
		// Only the group's name is stored, not the descriptor itself.
		CCSMAssert.isTrue(group.isRegistered(), "May only add groups that have been registered.");
		groupNames.add(group.getName());
	}

	/**
	 * Returns the {@link #groupNames} of the contained group names. Note that
	 * the order is not stable, i.e. there is no guarantee the names will always
	 * be returned in the same order.
	 */
	public UnmodifiableList<String> getGroupNames() {
		return CollectionUtils.asUnmodifiable(groupNames);
	}

	/**
	 * Removes the given group names from {@link #groupNames}.
	 */
	public void removeGroups(Collection<String> groupNamesToRemove) {
		// Going through a HashSet also drops duplicate names and leaves the remaining names in
		// hash order. This is why getGroupNames gives no ordering guarantee.
		Set<String> newGroupNames = new HashSet<>(groupNames);
		newGroupNames.removeAll(groupNamesToRemove);
		// The list object itself is refilled rather than replaced, because the field is final.
		groupNames.clear();
		groupNames.addAll(newGroupNames);
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Returns the human readable name of this final object.
	 */
	@Override
	public String toString() {
		return name;
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * {@link QualityIndicatorTemplate} adds no configuration.
	 */
	@Override
	public void configureProject(ProjectCreationProxy proxy) {
	}
}
