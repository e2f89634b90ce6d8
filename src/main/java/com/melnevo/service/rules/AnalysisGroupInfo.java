package com.melnevo.service.rules;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.configuration.model.ConfigOptionDescriptorBase;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Information about an analysis group. */
@ExportToTypeScript
class AnalysisGroupInfo extends RulesCategoryBase {

    /**
     * These constants are shared by the field annotations and the creator parameters, so each JSON
     * key is defined in one place.
     */
    private static final String METRICS_PROPERTY = "metrics";
    private static final String RULES_PROPERTY = "rules";

    /** Metrics which belong to this group. */
    @JsonProperty(METRICS_PROPERTY)
    private @NonNull List<Metric> metrics;
    /** The IDs of rules which belong to this group. */
    @JsonProperty(RULES_PROPERTY)
    private @NonNull List<String> rules;

    /**
     * Jackson binds the creator by property name, so the parameter order only matters to Java
     * callers.
     */
    @JsonCreator
    AnalysisGroupInfo(@JsonProperty(NAME_PROPERTY) @NonNull String name,
                      @JsonProperty(METRICS_PROPERTY) @NonNull List<Metric> metrics, @JsonProperty(RULES_PROPERTY) @NonNull List<String> rules,
                      @JsonProperty(OPTIONS_PROPERTY) @NonNull List<ConfigOptionDescriptorBase> options) {

        super(name, options);
        this.metrics = metrics;
        this.rules = rules;
    }

    /** Returns <code>true</code> if there are no metrics, no rules and no options. */
    boolean isEmpty() {
        // options is inherited from RulesCategoryBase. All three lists are @NonNull, so a null
        // list would throw here.
        return metrics.isEmpty() && rules.isEmpty() && options.isEmpty();
    }

    /** Getter. */
    @NonNull List<String> getRules() {
        return rules;
    }
}
