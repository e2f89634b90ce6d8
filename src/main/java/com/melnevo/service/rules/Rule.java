package com.melnevo.service.rules;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * A Rule of a ruleset.
 */
@ExportToTypeScript
class Rule extends AnalysisGroupItemBase {

    /**
     * These keys are shared by the field annotations and the creator parameters. Renaming one
     * changes the JSON contract for both.
     */
    private static final String INTERNAL_NAME_PROPERTY = "internalName";
    private static final String ANALYSIS_GROUP_PROPERTY = "analysisGroup";
    private static final String RULESET_IDS_PROPERTY = "rulesetIds";
    private static final String LANGUAGES_PROPERTY = "languages";
    private static final String TOOL_PROPERTY = "tool";
    private static final String FINDING_ENABLEMENT_PROPERTY = "findingEnablement";
    private static final String AUTO_ALLOWED = "autoAllowed";

    /** Internal name of the rule. Serves as an ID. */
    @JsonProperty(INTERNAL_NAME_PROPERTY)
    private final String internalName;

    /** The ID of the analysis group that the rule belongs to. */
    @JsonProperty(ANALYSIS_GROUP_PROPERTY)
    private final @Nullable String analysisGroup;

    /** The IDs of rulesets that the rule belongs to. */
    @JsonProperty(RULESET_IDS_PROPERTY)
    private final @NonNull Set<String> rulesetIds;

    /** The programming languages that the rule is applicable to. */
    @JsonProperty(LANGUAGES_PROPERTY)
    private final @NonNull Set<ELanguage> languages;

    /**
     * Has no getter, so the value is only read through JSON serialization.
     */
    @JsonProperty(FINDING_ENABLEMENT_PROPERTY)
    private final @NonNull EFindingEnablement findingEnablement;

    /**
     * The key is "autoAllowed". Like findingEnablement, it is exposed only through JSON.
     */
    @JsonProperty(AUTO_ALLOWED)
    private final boolean autoAllowed;

    /**
     * Unlike the other fields, tool has no nullness annotation. Treat it as possibly null.
     */
    @JsonProperty(TOOL_PROPERTY)
    private final EAnalysisTool tool;

    /**
     * The sets are stored as passed, with no copy, so later changes by the caller show through
     * this rule.
     */
    @SuppressWarnings("nls")
    @JsonCreator
    public Rule(@JsonProperty(INTERNAL_NAME_PROPERTY) String internalName,
                @JsonProperty(READABLE_NAME_PROPERTY) String readableName,
                @JsonProperty(DESCRIPTION_PROPERTY) String description,
                @JsonProperty(ANALYSIS_GROUP_PROPERTY) @Nullable String analysisGroup,
                @JsonProperty(RULESET_IDS_PROPERTY) @NonNull Set<String> rulesetIds,
                @JsonProperty(LANGUAGES_PROPERTY) @NonNull Set<ELanguage> languages,
                @JsonProperty(TOOL_PROPERTY) EAnalysisTool tool,
                @JsonProperty(FINDING_ENABLEMENT_PROPERTY) @NonNull EFindingEnablement findingEnablement,
                @JsonProperty(AUTO_ALLOWED) boolean autoAllowed) {

        super(readableName, description);
        this.internalName = internalName;
        this.analysisGroup = analysisGroup;
        this.rulesetIds = rulesetIds;
        this.languages = languages;
        this.findingEnablement = findingEnablement;
        this.autoAllowed = autoAllowed;
        this.tool = tool;
    }

    /** The ID of the analysis group that the rule belongs to. */
    public @Nullable String getAnalysisGroup() {
        // Null when the rule belongs to no analysis group.
        return analysisGroup;
    }

    /** The IDs of rulesets that the rule belongs to. */
    public @NonNull Set<String> getRulesetIds() {
        // Returns the stored set itself. Modifying it changes this rule.
        return rulesetIds;
    }
}
