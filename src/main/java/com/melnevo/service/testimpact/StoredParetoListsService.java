/*
 * Stores and queries pareto lists per project through the generic ValueIndexListServiceBase. Lists
 * are kept in the project's ParetoListIndex, keyed by their name. The base class calls back into
 * getIndex, getElementKey and the two permission hooks, and here both permission hooks do nothing.
 * Only the test-history endpoint is history aware: it reads the list from the current index but
 * the test history entries at the resolved commit.
 */
package com.melnevo.service.testimpact;

import com.melnevo.index.testimpact.ParetoListDescriptor;
import com.melnevo.index.testimpact.ParetoListIndex;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.index.tests.TestHistoryEntry;
import org.solmerio.engine.index.tests.TestHistoryIndex;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.ValueIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.base.ValueIndexListServiceBase;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;

/**
 * Query service for pareto lists.
 */
@Path("api/projects/{project}/pareto-lists")
public class StoredParetoListsService extends ValueIndexListServiceBase<ParetoListDescriptor> {

	/** Gets all stored pareto lists and their descriptors. */
	@GET
	@Operation(summary = "Get stored pareto lists",
			description = "Retrieves the list of available pareto list descriptors.",
			tags = "Test Intelligence")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<ParetoListDescriptor> getStoredParetoLists() throws StorageException {
		// Every stored descriptor of the project is returned, with no filtering or paging.
		return getIndex().getAllEntries().extractSecondList();
	}

	/** Gets all stored pareto lists names. */
	@GET
	@Path("names")
	@Operation(summary = "Get stored pareto lists names",
			description = "Retrieves the list of available pareto list descriptors names.",
			tags = "Test Intelligence")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<String> getStoredParetoListsNames() throws StorageException {
		// Same source as above, reduced to the names, which are also the index keys.
		return getIndex().getAllEntries().extractSecondList().stream().map(ParetoListDescriptor::getName).toList();
	}

	/** Retrieves the test history entries of all tests in a pareto list with the given unique name. */
	@GET
	@Path("{paretoListName}/test-history")
	@Operation(summary = "Get test history entries",
			description = "Retrieves the list of test history entries of all tests in a pareto list",
			tags = "Test Intelligence",
			responses = {
					@ApiResponse(responseCode = "404", description = "Pareto list with the given name could not be found.")
			}
	)
	@RequiresProjectPermission(EProjectPermission.EDIT_TEST_QUERIES)
	public List<TestHistoryEntry> getStoredParetoListEntries(
			@Parameter(description = "Name of the pareto list to get test history entries for")
			@PathParam("paretoListName")
			String paretoListName,
			@QueryParam("t")
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time "
					+ "(in milliseconds since 1970) for which the data should be provided. This can optionally "
					+ "be prefixed by the name of the branch, followed by a colon.")
					UnresolvedCommitDescriptor unresolvedCommit) throws StorageException {
		// Resolution turns the optional branch and timestamp into a concrete commit used only for
		// reading the test history.
		CommitDescriptor resolvedCommit = resolve(unresolvedCommit);
		HistoryAccessOption historyAccessOption = IndexUtils.createReadHistoryAccessOption(resolvedCommit);

		// The descriptor itself is looked up in the current pareto list index, not at the resolved
		// commit.
		ParetoListDescriptor paretoListDescriptor = getElementWithExistsCheck(paretoListName);
		TestHistoryIndex testHistoryIndex = openProjectIndex(TestHistoryIndex.class, historyAccessOption);

		// The test ids stored in the list are looked up in the test history as of the resolved
		// commit.
		return testHistoryIndex.getByIds(paretoListDescriptor.getList());
	}

	/** Creates (uploads) a {@link ParetoListDescriptor} in Melnevo. */
	@POST
	@Operation(summary = "Save pareto list",
			description = "Creates a pareto list descriptor in the system.",
			tags = "Test Intelligence")
	@RequiresProjectPermission(EProjectPermission.EDIT_TEST_QUERIES)
	public void saveParetoListDescriptor(
			@RequestBody(required = true)
			ParetoListDescriptor paretoListDescriptor) throws StorageException {
		// The base class stores the element under getElementKey, so the descriptor name acts as
		// its identifier; createPermissions below adds nothing.
		createElementAndPermissions(paretoListDescriptor);
	}

	/** Deletes the specified {@link ParetoListDescriptor}. */
	@DELETE
	@Path("{paretoListName}")
	@Operation(summary = "Delete pareto list",
			description = "Deletes a pareto list descriptor from the system.",
			tags = "Test Intelligence",
			responses = {
					@ApiResponse(responseCode = "404", description = "Pareto list with the given name could not be found.")
			}
	)
	@RequiresProjectPermission(EProjectPermission.EDIT_TEST_QUERIES)
	public void deleteParetoListDescriptor(
			@Parameter(description = "Name of the pareto list to delete")
			@PathParam("paretoListName")
			String paretoListName) throws StorageException {
		// The existence check comes first, so deletion always works on the stored descriptor
		// rather than on the raw name.
		ParetoListDescriptor paretoListDescriptor = getElementWithExistsCheck(paretoListName);
		deleteElementAndPermissions(paretoListDescriptor);
	}

	/** {@inheritDoc} */
	@Override
	protected ValueIndexBase<ParetoListDescriptor> getIndex() throws StorageException {
		// A null history access option is passed, so list management always works on the index as
		// opened without a commit.
		return openProjectIndex(ParetoListIndex.class, null);
	}

	/** {@inheritDoc} */
	@Override
	protected String getElementKey(ParetoListDescriptor element) {
		// Keying by name makes names unique within a project and lets the path parameter address a
		// list directly.
		return element.getName();
	}

	/** {@inheritDoc} */
	@Override
	protected void createPermissions(ParetoListDescriptor newElement) {
		// No linked permissions required
	}

	/** {@inheritDoc} */
	@Override
	protected void deletePermissions(ParetoListDescriptor deletedElement) {
		// No linked permissions required
	}
}
