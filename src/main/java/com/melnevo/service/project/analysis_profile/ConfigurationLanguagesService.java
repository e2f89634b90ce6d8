/*
 * Serves three read-only GET endpoints that each turn a set of analysis languages into a list of
 * Language entries sorted by readable name. The project endpoint reads the analysis profile
 * embedded in the project's storage, the profile endpoint looks a profile up by name in the global
 * index, and the root endpoint uses the languages configured for the whole install. The first two
 * share getLanguagesFromAnalysisProfile, while the third builds its list in a loop, and Language's
 * natural ordering by name drives every sort.
 */
package com.melnevo.service.project.analysis_profile;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.configuration.AnalysisProfileUtils;

import eu.galriro.check.framework.scanner.ELanguage;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresBasicPermission;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Endpoint that returns the set of languages for which a Melnevo server instance has, or project is configured.. */
@Path("api/config-languages")
public class ConfigurationLanguagesService extends ApiBase {

	/** Returns the languages configured in the given project's analysis profile. */
	@GET
	@Path("{project}")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get configuration languages", description = "Returns the languages available for analysis for a specific project, sorted by their readable name.", tags = {
			"Project", "Analysis profiles" })
	public List<Language> getConfigLanguagesForProject(@PathParam("project") PublicProjectId projectId)
			throws StorageException {
		// The profile is read from the project's own storage system, so the result follows the
		// project's embedded copy, not a global index entry.
		AnalysisProfile analysisProfile = AnalysisProfileUtils.getEmbeddedAnalysisProfile(getProjectStorageSystem(projectId));
		return getLanguagesFromAnalysisProfile(analysisProfile);
	}

	/** Returns the languages configured in the given analysis profile. */
	@GET
	@Path("analysis-profile/{analysisProfileName}")
	@RequiresBasicPermission(scope = EBasicPermissionScope.ANALYSIS_PROFILES, permissions = EBasicPermission.VIEW, entityPathParameter = "analysisProfileName")
	@Operation(summary = "Get configuration languages", description = "Returns the languages in the given analysis profile, sorted by their readable name.", tags = {
			"Analysis profiles" })
	public List<Language> getConfigLanguagesForAnalysisProfile(
			@PathParam("analysisProfileName") String analysisProfileName) throws StorageException {
		AnalysisProfileIndex analysisProfileIndex = openGlobalIndex(AnalysisProfileIndex.class);
		// The path parameter is used as the index key as given; the permission annotation checks
		// the same parameter.
		AnalysisProfile analysisProfile = analysisProfileIndex.getValue(analysisProfileName);
		return getLanguagesFromAnalysisProfile(analysisProfile);
	}

	private static List<Language> getLanguagesFromAnalysisProfile(AnalysisProfile analysisProfile) {
		// Each profile language is wrapped once, which reads its readable name at construction for
		// later sorting and JSON output.
		List<Language> languages = CollectionUtils.map(analysisProfile.getLanguages(), Language::new);
		// Sorts by Language.compareTo, so names "Java", "C#" and "Python" come back as "C#",
		// "Java", "Python".
		Collections.sort(languages);
		return languages;
	}

	/** Returns the languages for which the Melnevo install is configured. */
	@GET
	@RequiresNoPermission(description = "This is available to every authenticated user.")
	@Operation(summary = "Get configuration languages", description = "Returns the languages available for analysis, sorted by their readable name.", tags = {
			"Analysis profiles" })
	public List<Language> getConfigLanguages() {
		List<Language> languages = new ArrayList<>();
		// Uses the install-wide language set instead of any profile, so this endpoint needs no
		// project or profile name.
		for (ELanguage language : AnalysisProfileUtils.getConfiguredLanguages()) {
			languages.add(new Language(language));
		}
		// Applies the same name ordering as the profile-based endpoints, so all three endpoints
		// return the same order for equal sets.
		Collections.sort(languages);
		return languages;
	}

	/** TS export to expose a server side language. */
	@ExportToTypeScript
	public static class Language implements Comparable<Language> {

		/** Language to expose. */
		@JsonProperty(value = "language")
		private final ELanguage language;

		/** Display name that Melnevo uses for this language. */
		@JsonProperty(value = "name")
		private final String name;

		/** Constructor. */
		public Language(ELanguage language) {
			this.language = language;
			// The name is fixed here, so the JSON "name" field and the sort key always agree for
			// an instance.
			this.name = language.getReadableName();
		}

		/** {@inheritDoc} */
		@Override
		public int compareTo(Language other) {
			// String ordering compares UTF-16 code units, so it is case-sensitive, and uppercase
			// letters sort before lowercase. Equal names give 0, and Collections.sort is stable,
			// so such entries keep their input order.
			return name.compareTo(other.name);
		}

		/**
		 * Returns the language.
		 *
		 * @see #language
		 */
		public ELanguage getLanguage() {
			return language;
		}

		/**
		 * Returns the name of the language.
		 *
		 * @see #name
		 */
		public String getName() {
			return name;
		}
	}

}
