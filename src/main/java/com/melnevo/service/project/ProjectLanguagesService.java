/*
 * Serves the project languages endpoint declared by IProjectLanguagesServiceApi. Both the instance
 * method and the static helper end in ProjectLanguagesServiceUtils.getProjectLanguages, which
 * reads the languages of the project's embedded analysis profile. The static variant takes an
 * explicit IndexLayer, so it can be called without a service instance.
 */
package com.melnevo.service.project;

import eu.galriro.check.framework.scanner.ELanguage;

import jakarta.ws.rs.Path;

import java.util.List;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;

/**
 * Service implementation of {@link IProjectLanguagesServiceApi}.
 */
@Path("api/projects/{project}/languages")
public class ProjectLanguagesService extends ApiBase implements IProjectLanguagesServiceApi {

	@Override
	public List<ELanguage> getLanguages(PublicProjectId projectId) throws StorageException {
		// Passes this request's index layer to the static variant.
		return ProjectLanguagesService.getProjectLanguages(projectId, getIndexLayer());
	}

	/** @see #getLanguages(PublicProjectId) */
	public static List<ELanguage> getProjectLanguages(PublicProjectId projectId, IndexLayer indexLayer)
			throws StorageException {
		// The helper takes its arguments in the opposite order.
		return ProjectLanguagesServiceUtils.getProjectLanguages(indexLayer, projectId);
	}

}
