/*
 * Collects the file extensions a project is configured for from two sources. The first is the file
 * extensions of each language in the project's embedded analysis profile, read through
 * ProjectLanguagesServiceUtils. The second is the keys of every connector's "Language mapping"
 * option. Both sources feed one set, so duplicates collapse and no order is kept, and a mapping
 * that fails to parse surfaces as a StorageException.
 */
package com.melnevo.service.project;

import com.melnevo.core.migration.EMelnevoVersion;

import eu.galriro.check.framework.scanner.ELanguage;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.StringValuePairListOptionDescriptor;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.versioning.PublicApi;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Service for retrieving file extensions configured for a specific project.
 */
@Path("api/projects/{project}/file-extensions")
public class ProjectFileExtensionsService extends ApiBase {

	/**
	 * Returns a list of file extensions a project has been configured for.
	 */
	@GET
	@Operation(summary = "Get project file extensions",
			description = "Returns a list of file extensions a project has been configured for", tags = {"Project"})
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@PublicApi(since = EMelnevoVersion.VERSION_5_5_1)
	public Set<String> getFileExtensions(@PathParam("project") PublicProjectId projectId) throws StorageException {
		List<ELanguage> projectLanguages;
		// This list is empty when the project configuration has no embedded profile, and then only
		// the connector mappings contribute extensions.
		projectLanguages = ProjectLanguagesServiceUtils.getProjectLanguages(getIndexLayer(), projectId);
		Set<String> extensions = new HashSet<>();
		for (ELanguage language : projectLanguages) {
			String[] fileExtensions = language.getFileExtensions();
			extensions.addAll(Arrays.asList(fileExtensions));
		}

		// The configuration is loaded again here, separately from the lookup made inside
		// getProjectLanguages.
		ProjectConfiguration projectConfiguration = ProjectConfigurationUtils.getProjectConfiguration(projectId,
				getIndexLayer());
		UnmodifiableList<ConnectorConfiguration> connectors = projectConfiguration.getConnectors();
		for (ConnectorConfiguration connector : connectors) {
			String languageMappingOption = connector.getOptionValue("Language mapping");
			// Connectors with no mapping value, or an empty one, are skipped.
			if (!StringUtils.isEmpty(languageMappingOption)) {
				extensions.addAll(extractFileExtensions(languageMappingOption));
			}
		}

		return extensions;
	}

	/**
	 * Only the first element of each parsed pair is used, and the mapped-to values are ignored.
	 */
	private static Set<String> extractFileExtensions(String languageMappingOption) throws StorageException {
		try {
			Set<String> extensions = new HashSet<>();
			PairList<String, String> mappings = StringValuePairListOptionDescriptor
					.parseFromString(languageMappingOption);
			for (String mapping : mappings.extractFirstList()) {
				// Each mapping key is reduced to its part after the last '.', and empty results
				// are dropped.
				String extension = StringUtils.getLastPart(mapping, '.');
				if (!StringUtils.isEmpty(extension)) {
					extensions.add(extension);
				}
			}
			return extensions;
		} catch (ProjectConfigurationException e) {
			// Wrapping the error lets callers declare only StorageException, and a single
			// malformed mapping makes the whole request fail.
			throw new StorageException(e);
		}
	}
}
