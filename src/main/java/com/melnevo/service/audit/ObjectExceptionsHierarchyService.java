package com.melnevo.service.audit;

import com.melnevo.service.audit.exceptions_hierarchy.ExceptionsTree;
import com.melnevo.service.audit.exceptions_hierarchy.ExceptionsTreeEdge;
import com.melnevo.service.audit.exceptions_hierarchy.ExceptionsTreeManager;
import com.melnevo.service.audit.exceptions_hierarchy.ILanguageSpecificExceptionSupport;
import com.melnevo.service.audit.exceptions_hierarchy.LanguageSpecificExceptionSupportFactory;

import eu.galriro.check.framework.scanner.ELanguage;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;

/**
 * Outputs information about singular exception type hierarchies used in a project as an object.
 */
@Path("api/projects/{project}/exceptions-hierarchy/object")
public class ObjectExceptionsHierarchyService extends ExceptionsHierarchyServiceBase {

	/**
	 * Used only to report languages that have no exception hierarchy support.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Returns a list of exception hierarchies for a project. Each element in the list
	 * represents the exceptions hierarchy for one language.
	 *
	 * @param commit
	 *            Optional commit to open the index for
	 *
	 * @return List of exception hierarchies for each language
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get exception hierarchies", description = "Retrieves hierarchies of custom exceptions"
			+ " represented as objects.", tags = "Audit")
	public List<List<ExceptionsTree>> getExceptionHierarchies(
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) "
					+ "for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.")
			@QueryParam("t") UnresolvedCommitDescriptor commit)
			throws StorageException {

		// One element per project language, in the order returned. Unsupported languages
		// contribute an empty list, so the positions stay aligned with the languages.
		List<List<ExceptionsTree>> hierarchies = new ArrayList<>();

		for (ELanguage language : getProjectLanguages(commit)) {
			List<ExceptionsTree> hierarchy = getExceptionsHierarchyTree(language);
			hierarchies.add(hierarchy);
		}

		return hierarchies;
	}

	/**
	 * Retrieves the exception hierarchies for a language as objects.
	 *
	 * @param language
	 *            The language to retrieve the hierarchy for
	 *
	 * @return List of exception hierarchies for the language
	 */
	private List<ExceptionsTree> getExceptionsHierarchyTree(ELanguage language) throws StorageException {
		Optional<ILanguageSpecificExceptionSupport> languageSupport = LanguageSpecificExceptionSupportFactory
				.getForLanguage(language);
		// An unsupported language is logged and yields an empty list, rather than failing the
		// whole request.
		if (!languageSupport.isPresent()) {
			LOGGER.warn("Exception hierarchy analysis is not implemented for language " + language.getReadableName());
			return Collections.emptyList();
		}

		// The manager is created per language, because it depends on that language's exception
		// support.
		ExceptionsTreeManager exceptionsTreeManager = new ExceptionsTreeManager(languageSupport.get());

		// Edges are read only for supported languages, after the support check above.
		List<ExceptionsTreeEdge> exceptionEdgesFromProject = getExceptionTreeEdgesFromProject(language);
		return exceptionsTreeManager.createExceptionsTree(exceptionEdgesFromProject);
	}

}
