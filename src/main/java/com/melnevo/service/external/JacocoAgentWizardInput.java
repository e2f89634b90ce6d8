package com.melnevo.service.external;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Input parameters for the JaCoCo Agent wizard. This record is exported into TypeScript.
 */
@ExportToTypeScript
public record JacocoAgentWizardInput(
		@JsonProperty("includedPackages") List<String> includedPackages,
		@JsonProperty("users") List<String> users,
		@JsonProperty("isBaseUrlConfigured") boolean isBaseUrlConfigured
) {
}
