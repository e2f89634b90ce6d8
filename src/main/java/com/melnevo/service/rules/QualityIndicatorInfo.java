/*
 * Quality indicator category that adds, to the name and options kept by RulesCategoryBase, the IDs
 * of the analysis groups it is used for; Jackson builds it through the annotated constructor.
 */
package com.melnevo.service.rules;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.configuration.model.ConfigOptionDescriptorBase;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Information about a quality indicator. */
@ExportToTypeScript
class QualityIndicatorInfo extends RulesCategoryBase {

    private static final String ANALYSIS_GROUPS_PROPERTY = "analysisGroups";

    /** The IDs of analysis groups that this quality indicator is used for. */
    @JsonProperty(ANALYSIS_GROUPS_PROPERTY)
    @NonNull
    List<String> analysisGroups;

    @JsonCreator
    QualityIndicatorInfo(@JsonProperty(NAME_PROPERTY) @NonNull String name,
            @JsonProperty(OPTIONS_PROPERTY) @NonNull List<ConfigOptionDescriptorBase> options,
            @JsonProperty(ANALYSIS_GROUPS_PROPERTY) @NonNull List<String> analysisGroups) {
        // Name and options go to the base, which serializes them under the shared name and options
        // keys.
        super(name, options);
        this.analysisGroups = analysisGroups;
    }
}
