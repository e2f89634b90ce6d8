/*
 * Metric item that adds an enabled flag for the queried project or analysis profile to the
 * readable name and description stored by AnalysisGroupItemBase.
 */
package com.melnevo.service.rules;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** A metric. */
@ExportToTypeScript
public class Metric extends AnalysisGroupItemBase {

    private static final String ENABLED_PROPERTY = "isEnabled";

    /** If this metric is enabled for the queried project or analysis profile. */
    @JsonProperty(ENABLED_PROPERTY)
    private final boolean isEnabled;

    @SuppressWarnings("nls")
    @JsonCreator
    public Metric(
            @JsonProperty(READABLE_NAME_PROPERTY)String name,
            @JsonProperty(DESCRIPTION_PROPERTY) String description,
            @JsonProperty(ENABLED_PROPERTY) boolean isEnabled) {
        // The name argument is bound to the readableName JSON property and handed to the base as
        // its readable name.
        super(name, description);
        this.isEnabled = isEnabled;
    }
}
