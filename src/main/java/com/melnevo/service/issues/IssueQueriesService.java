/*
 * REST resource that lists, saves and deletes stored issue query descriptors held in
 * IssueQueryIndex. The generic list, create and delete steps come from ValueIndexListServiceBase.
 * This class supplies the key, which is the descriptor name, the index to use, and permission
 * hooks that do nothing.
 */
package com.melnevo.service.issues;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.index.issues.IssueQueryIndex;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.util.List;

import org.solmerio.engine.index.issue.StoredQueryDescriptor;
import org.solmerio.engine.persistence.index.ValueIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.versioning.PublicApi;
import org.solmerio.engine.service.base.ValueIndexListServiceBase;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;

/**
 * This class exposes the CRUD functionalities for issue query descriptors to the API.
 */
@Path("api/projects/{project}/issues/queries")
public class IssueQueriesService extends ValueIndexListServiceBase<StoredQueryDescriptor> {

	/** {@inheritDoc} */
	@Override
	protected String getElementKey(StoredQueryDescriptor element) {
		// The descriptor's name is its key in the index, so the name identifies the entry that the
		// delete route looks up.
		return element.getName();
	}

	/** {@inheritDoc} */
	@Override
	protected ValueIndexBase<StoredQueryDescriptor> getIndex() throws StorageException {
		return openProjectIndex(IssueQueryIndex.class, null);
	}

	/** {@inheritDoc} */
	@Override
	protected void createPermissions(StoredQueryDescriptor newElement) {
		// Nothing to do
	}

	/** {@inheritDoc} */
	@Override
	protected void deletePermissions(StoredQueryDescriptor deletedElement) {
		// Nothing to do
	}

	/**
	 * Returns a list of all available issue query descriptors.
	 */
	@GET
	@Operation(summary = "Get issue queries", description = "Retrieves the list of available issue query descriptors.", tags = {
			"Issues", "Stored Queries" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<StoredQueryDescriptor> getIssueQueries() throws StorageException {
		// Takes the second element of every stored entry, which is the descriptor itself, and
		// drops the keys.
		return getIndex().getAllEntries().extractSecondList();
	}

	/**
	 * Stores an issue query.
	 *
	 * @param issueQueryDescriptor issue query descriptor to store
	 */
	@POST
	@PublicApi(since = EMelnevoVersion.VERSION_7_4_0)
	@Operation(summary = "Save issue query", description = "Creates an issue query descriptor in the system.", tags = {
			"Issues", "Stored Queries" })
	@RequiresProjectPermission({ EProjectPermission.EDIT_ISSUE_QUERIES })
	public void saveIssueQueryDescriptor(
			@RequestBody(required = true) StoredQueryDescriptor issueQueryDescriptor) throws StorageException {
		// Runs the base class's create path. This class's createPermissions hook adds nothing to
		// it.
		createElementAndPermissions(issueQueryDescriptor);
	}

	/**
	 * Deletes the issue query descriptor with the given name.
	 */
	@DELETE
	@Path("{issueQueryName}")
	@Operation(summary = "Delete issue query", description = "Deletes an issue query descriptor from the system.", tags = {
			"Stored Queries",
			"Issues" }, responses = { @ApiResponse(responseCode = "404", description = "Issue query with the given name could not be found.") })
	@RequiresProjectPermission({ EProjectPermission.EDIT_ISSUE_QUERIES })
	public void deleteIssueQueryDescriptor(
			@Parameter(description = "Name of the issue metric to delete") @PathParam("issueQueryName") String issueQueryName)
			throws StorageException {
		// Looks up the descriptor by name before deleting it. The operation documents a 404
		// response when no query has that name.
		StoredQueryDescriptor metricDescriptor = getElementWithExistsCheck(issueQueryName);
		deleteElementAndPermissions(metricDescriptor);
	}
}
