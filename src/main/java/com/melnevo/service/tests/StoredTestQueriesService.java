/*
 * Lists, creates and deletes the stored test queries of a project through the list service base
 * class. That base class gets the index from getIndex and the key of each descriptor from
 * getElementKey, which is the query's name. Creation and deletion go through the base class
 * helpers, while the two permission hooks are overridden with empty bodies.
 */
package com.melnevo.service.tests;

import com.melnevo.index.tests.TestQueryIndex;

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

@Path("api/projects/{project}/tests/queries")
public class StoredTestQueriesService extends ValueIndexListServiceBase<StoredQueryDescriptor> {

	/**
	 * Returns all queries.
	 */
	@GET
	@Operation(summary = "Get stored test queries", description = "Retrieves the list of available test query " +
			"descriptors.", tags = {"Tests", "Stored Queries"})
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<StoredQueryDescriptor> getStoredTestQueries() throws StorageException {
		// extractSecondList keeps the second member of each entry, the stored descriptor, and
		// drops the key.
		return getIndex().getAllEntries().extractSecondList();
	}

	/**
	 * Creates a new test query descriptor in the system.
	 */
	@POST
	@Operation(summary = "Save test query", description = "Creates a test query descriptor in the system.", tags =
			{"Tests", "Stored Queries"})
	@RequiresProjectPermission(EProjectPermission.EDIT_TEST_QUERIES)
	public void saveTestQueryDescriptor(
			@RequestBody(required = true) StoredQueryDescriptor testMetricDescriptor) throws StorageException {
		// Reading the list needs only VIEW, while this and deletion need EDIT_TEST_QUERIES.
		createElementAndPermissions(testMetricDescriptor);
	}

	/**
	 * Removes a given test query descriptor from the system.
	 */
	@DELETE
	@Path("{testQueryName}")
	@Operation(
			summary = "Delete test query",
			description = "Deletes a test query descriptor from the system.",
			tags = {"Stored Queries", "Tests"},
			responses = @ApiResponse(
					responseCode = "404", description = "Test query with the given name could not be found."
			)
	)
	@RequiresProjectPermission(EProjectPermission.EDIT_TEST_QUERIES)
	public void deleteTestQueryDescriptor(
			@Parameter(description = "Name of the test query to delete") @PathParam("testQueryName") String testQueryName) throws StorageException {
		// The lookup by name is the existence check that the operation documents as 404, so
		// deletion is only reached for a name that is stored.
		StoredQueryDescriptor metricDescriptor = getElementWithExistsCheck(testQueryName);
		deleteElementAndPermissions(metricDescriptor);
	}

	/**
	 * Permission management is not implemented.
	 */
	@Override
	protected void createPermissions(StoredQueryDescriptor newElement) {
	}

	/**
	 * Permission management is not implemented.
	 */
	@Override
	protected void deletePermissions(StoredQueryDescriptor deletedElement) {
	}

	@Override
	protected ValueIndexBase<StoredQueryDescriptor> getIndex() throws StorageException {
		// No history option is passed, and this service takes no t parameter, so stored queries
		// don't depend on any commit.
		return openProjectIndex(TestQueryIndex.class, null);
	}

	@Override
	protected String getElementKey(StoredQueryDescriptor element) {
		// The name is the key, so the testQueryName in a delete path must equal the name the query
		// was saved with.
		return element.getName();
	}
}
