/*
 * Abstract base holding a category's technical name and option list, which QualityIndicatorInfo
 * and AnalysisGroupInfo extend and pass through their own Jackson constructors.
 */
package com.melnevo.service.rules;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.configuration.model.ConfigOptionDescriptorBase;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Stores the name and the options of a rule category.
 */
@ExportToTypeScript
abstract class RulesCategoryBase {

	/**
	 * Subclasses bind their constructor parameters with these constants, so the name and options
	 * JSON keys stay identical across category types.
	 */
	protected static final String NAME_PROPERTY = "name";
    protected static final String OPTIONS_PROPERTY = "options";
	/** Internal technical name. */
	@JsonProperty(NAME_PROPERTY)
    @NonNull String name;

    @JsonProperty(OPTIONS_PROPERTY)
    @NonNull List<ConfigOptionDescriptorBase> options;

	@JsonCreator
    protected RulesCategoryBase(@JsonProperty(NAME_PROPERTY) @NonNull String name,
            @JsonProperty(OPTIONS_PROPERTY) @NonNull List<ConfigOptionDescriptorBase> options) {
        this.name = name;
        this.options = options;
    }

	/** Getter. */
	@NonNull String getName() {
		return name;
	}
}
