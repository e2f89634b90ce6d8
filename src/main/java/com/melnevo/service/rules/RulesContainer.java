package com.melnevo.service.rules;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.configuration.model.ConfigOptionDescriptorBase;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * A rulesets configuration. This is a wrapper for a list of rules.
 */
@ExportToTypeScript
class RulesContainer {

    /**
     * Renaming any of these keys changes the JSON shape read by clients.
     */
    private static final String RULES_PROPERTY = "rules";
    private static final String RULESETS_PROPERTY = "rulesets";
    private static final String QUALITY_INDICATORS_PROPERTY = "qualityIndicators";
    private static final String ANALYSIS_GROUPS_PROPERTY = "analysisGroups";
    private static final String GROUPS_TO_INDICATOR_MAP_PROPERTY = "groupsToIndicators";
    private static final String ANALYSIS_PROFILE_OPTIONS_PROPERTY = "analysisProfileOptions";

    /** The rules. */
    @JsonProperty(RULES_PROPERTY)
    public final List<Rule> rules;

    /** The rulesets. */
    @JsonProperty(RULESETS_PROPERTY)
    public final List<RulesetInfo> rulesets;

    /** The quality indicators. */
    @JsonProperty(QUALITY_INDICATORS_PROPERTY)
    public final @NonNull List<QualityIndicatorInfo> qualityIndicators;

    /** The analysis groups. */
    @JsonProperty(ANALYSIS_GROUPS_PROPERTY)
    public final @NonNull List<AnalysisGroupInfo> analysisGroups;

    /** Mapping of the ID of each analysis group to the ID of the quality indicator which the analysis group is for. */
    @JsonProperty(GROUPS_TO_INDICATOR_MAP_PROPERTY)
    public final @NonNull Map<String, String> groupsToIndicators;

    /**
     * Options that can be configured when laying out an {@code AnalysisProfile}.
     */
    @JsonProperty(ANALYSIS_PROFILE_OPTIONS_PROPERTY)
    public final @NonNull List<ConfigOptionDescriptorBase> analysisProfileOptions;

    /** Constructor. */
    @SuppressWarnings("nls")
    @JsonCreator
    RulesContainer(
            @JsonProperty(RULES_PROPERTY) List<Rule> rules,
            @JsonProperty(RULESETS_PROPERTY) List<RulesetInfo> rulesets,
            @JsonProperty(QUALITY_INDICATORS_PROPERTY) @NonNull List<QualityIndicatorInfo> qualityIndicators,
            @JsonProperty(ANALYSIS_GROUPS_PROPERTY) @NonNull List<AnalysisGroupInfo> analysisGroups,
            @JsonProperty(GROUPS_TO_INDICATOR_MAP_PROPERTY) @NonNull Map<String, String> groupsToIndicators,
            @JsonProperty(ANALYSIS_PROFILE_OPTIONS_PROPERTY) @NonNull List<ConfigOptionDescriptorBase> analysisProfileOptions) {
        // Unlike the other lists, rules and rulesets carry no @NonNull and are stored unchecked.
        this.rules = rules;
        this.rulesets = rulesets;
        this.qualityIndicators = qualityIndicators;
        this.analysisGroups = analysisGroups;
        this.analysisProfileOptions = analysisProfileOptions;
        // Keys and values are both IDs: the key is an analysis group ID and the value is a quality
        // indicator ID.
        this.groupsToIndicators = groupsToIndicators;
    }

    // Uses an empty list of analysis profile options
    private RulesContainer(List<Rule> rules, List<RulesetInfo> rulesets,
                           List<QualityIndicatorInfo> qualityIndicators,
                           List<AnalysisGroupInfo> analysisGroups, Map<String, String> groupsToIndicators) {
        // Fills in an immutable empty list, so adding analysis profile options to such a container
        // throws.
        this(rules, rulesets, qualityIndicators, analysisGroups, groupsToIndicators, Collections.emptyList());
    }

    /** Returns a {@link RulesContainer} with empty lists. */
    static RulesContainer emptyContainer() {
        // Every collection here is an immutable empty one, so callers cannot add to this
        // container.
        return new RulesContainer(Collections.emptyList(), Collections.emptyList(),
                Collections.emptyList(), Collections.emptyList(), Collections.emptyMap());
    }

}
