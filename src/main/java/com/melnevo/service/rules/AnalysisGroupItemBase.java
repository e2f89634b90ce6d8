package com.melnevo.service.rules;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashSet;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.configuration.model.ConfigOptionDescriptorBase;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Base class for the entities that can be contained in an analysis group, which are {@link Metric}s and
 * {@link Rule}s.
 */
@ExportToTypeScript
abstract class AnalysisGroupItemBase {

    /**
     * The readable name and description keys are protected so Metric and Rule can reuse them in
     * their creators.
     */
    protected static final String READABLE_NAME_PROPERTY = "readableName";
    protected static final String DESCRIPTION_PROPERTY = "description";
    private static final String OPTIONS_PROPERTY = "options";

    @JsonProperty(READABLE_NAME_PROPERTY)
    private final String readableName;

    /** Optional detailed description. */
    @JsonProperty(DESCRIPTION_PROPERTY)
    private final String description;

    /**
     * Stays null until addOption is first called, because the creator does not take options.
     * Readers must handle null.
     */
    @JsonProperty(OPTIONS_PROPERTY)
    private @Nullable Set<ConfigOptionDescriptorBase> options;

    @SuppressWarnings("nls")
    @JsonCreator
    protected AnalysisGroupItemBase(
            @JsonProperty(READABLE_NAME_PROPERTY) String readableName,
            @JsonProperty(DESCRIPTION_PROPERTY) String description) {
        this.readableName = readableName;
        this.description = description;
    }

    /** Adds the option to the internal set, creating the set on first use. */
    void addOption(ConfigOptionDescriptorBase option) {
        // The set is created lazily. The HashSet drops an option that equals one already added.
        if (options == null) {
            options = new HashSet<>();
        }
        options.add(option);
    }

    String getReadableName() {
        return readableName;
    }

    String getDescription() {
        return description;
    }
}
