package com.melnevo.service.requirements_tracing;

import com.melnevo.index.requirements_tracing.index.SpecItemQueryIndex;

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
import org.solmerio.engine.service.base.ValueIndexListServiceBase;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;

/**
 * Allows CRUD operations on available {@link StoredQueryDescriptor}.
 */
@Path("api/projects/{project}/spec-items/queries")
public class SpecItemQueriesService extends ValueIndexListServiceBase<StoredQueryDescriptor> {

	/** Gives access to the corresponding project index. */
	@Override
	protected ValueIndexBase<StoredQueryDescriptor> getIndex() throws StorageException {
		// The index is cast without a check to the value-index type the base class works with.
		// Unlike the commit-bound reads in the query service, no read-history option is passed.
		return (ValueIndexBase<StoredQueryDescriptor>) openProjectIndex(SpecItemQueryIndex.class, null);
	}


	/**
	 * Retrieves the list of available spec item query descriptors.
	 */
	@GET
	@Operation(
			tags = {"Specification Items", "Stored Queries"},
			summary = "Get spec item queries",
			description = "Retrieves the list of available spec item query descriptors."
	)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<StoredQueryDescriptor> getSpecItemQueries() throws StorageException {
		// Only the stored descriptors are returned. The keys (the query names from getElementKey)
		// are dropped, because each descriptor carries its own name.
		return getIndex().getAllEntries().extractSecondList();
	}

	/**
	 * Creates an spec item query descriptor for the given project
	 */
	@POST
	@Operation(
			tags = {"Specification Items", "Stored Queries"},
			summary = "Save spec item query",
			description = "Creates an spec item query descriptor in the system."
	)
	@RequiresProjectPermission(EProjectPermission.EDIT_SPEC_ITEM_QUERIES)
	public void saveSpecItemQueryDescriptor(
			@RequestBody(required = true) StoredQueryDescriptor specItemQueryDescriptor
	) throws StorageException {
		// setting permissions is not needed since they are based on the project permissions
		createElementAndPermissions(specItemQueryDescriptor);
	}

	/**
	 * Deletes the stored spec item query for the given project with the specified name
	 */
	@DELETE
	@Path("{specItemQueryName}")
	@Operation(
			tags = {"Specification Items", "Stored Queries"},
			summary = "Delete spec item query",
			description = "Deletes a spec item query descriptor from the system.",
			responses = {
					@ApiResponse(responseCode = "404", description = "Spec item query with given name could not be found.")
			}
	)
	@RequiresProjectPermission(EProjectPermission.EDIT_SPEC_ITEM_QUERIES)
	public void deleteSpecItemQueryDescriptor(
			@PathParam("specItemQueryName") @Parameter(description = "Name of the spec item query to delete") String specItemQueryName
	) throws StorageException {
		// The query is looked up by name. A name that does not exist is the documented 404 case,
		// and nothing is deleted.
		StoredQueryDescriptor metricDescriptor = getElementWithExistsCheck(specItemQueryName);

		// deleting permissions is not needed since they are based on the project
		// permissions
		deleteElementAndPermissions(metricDescriptor);
	}

	/** Creates permissions for given element */
	@Override
	protected void createPermissions(StoredQueryDescriptor newElement) {
		// nothing to do
	}

	/** Deletes permissions for given element */
	@Override
	protected void deletePermissions(StoredQueryDescriptor deletedElement) {
		// nothing to do
	}

	/** Retrieves the element key for given element */
	@Override
	protected String getElementKey(StoredQueryDescriptor element) {
		// The name is the storage key, so descriptors with the same name map to the same entry.
		// Renaming a descriptor gives it a different key, and the delete endpoint must be called
		// with the new name.
		return element.getName();
	}
}
