package com.melnevo.service.external;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** The Input needed to render and fill the wizard form in the UI */
@ExportToTypeScript
public record MelnevoUploadWizardInput(
		@JsonProperty("users") List<String> users, @JsonProperty("isBaseUrlConfigured") boolean isBaseUrlConfigured) {


	@JsonProperty("users")
	@Override
	public List<String> users() {
		return users;
	}

	@JsonProperty("isBaseUrlConfigured")
	@Override
	public boolean isBaseUrlConfigured() {
		return isBaseUrlConfigured;
	}
}
