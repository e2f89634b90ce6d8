/*
 * Serves the spec item endpoints of a project, reading spec items from the project's spec item
 * index and joining them with code references, test implementation paths and test execution
 * results. The single-item and details endpoints resolve user aliases before returning, while the
 * listing endpoint filters and paginates every stored item. The code-reference mapping endpoint
 * first runs a query at the requested commit. It then looks up code references for the matching
 * IDs, gathers their test implementation paths, maps those to execution paths and then to results
 * from all partitions. Finally it joins the results per implementation path through a helper that
 * relies on positionally aligned lists.
 */
package com.melnevo.service.requirements_tracing;

import com.melnevo.index.issue_reference.SpecItemCodeReferenceIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemHistoryIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemHistoryIndexAggregation;
import com.melnevo.index.requirements_tracing.index.SpecItemIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemQueryIndex;
import com.melnevo.index.requirements_tracing.model.SpecItem;
import com.melnevo.index.requirements_tracing.model.UserResolvedSpecItem;
import com.melnevo.service.issues.IssueFilterUtils;
import com.melnevo.service.issues.QueryServiceBase;
import com.melnevo.service.issues.SortAndPaginationOptions;
import com.melnevo.service.issues.MelnevoUserAliasResolver;
import com.melnevo.service.requirements_tracing.imported_links_resolution.ImportedLinksAndTypeResolvedSpecItem;
import com.melnevo.service.requirements_tracing.imported_links_resolution.ImportedSpecItemLinksResolver;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.issue_reference.SpecItemCodeReference;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.index.tests.PartitionAndTestExecutionResult;
import org.solmerio.engine.index.tests.TestExecutionIndex;
import org.solmerio.engine.index.tests.TestImplementationPathToExecutionPathIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.issue.QueryableEntityUtils;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.SetMap;

/**
 * The {project} segment selects the project whose indexes the inherited openProjectIndex opens;
 * each endpoint opens its indexes anew per call and the class holds no fields.
 */
@Path("api/projects/{project}/spec-items")
public class SpecItemService extends QueryServiceBase {

	/** Retrieves a spec item from a storage. */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(
			summary = "Get spec item",
			description = "Gets the spec item identified by given ID",
			tags = "Specification Items",
			responses = {
					@ApiResponse(responseCode = "404", description = "Spec item with given ID does not exist")
			}
	)
	@Path("{id}")
	public ImportedLinksAndTypeResolvedSpecItem getSpecItem(
			@Parameter(description = "ID of the spec item to fetch") @PathParam("id") MelnevoIssue.MelnevoIssueId specItemId) throws StorageException {
		// Load spec item from project index
		SpecItemIndex specItemIndex = openProjectIndex(SpecItemIndex.class, null);
		// The index is opened with a null history option here, so the lookup ignores any commit.
		SpecItem specItem = specItemIndex.getIssue(specItemId);
		// A null result means the ID is not in the index; the thrown NotFoundException becomes the
		// HTTP 404 declared in the operation's responses.
		if (specItem == null) {
			throw new NotFoundException("The spec item with ID " + specItemId
					+ " has not been imported to Melnevo. Please check the connector configuration.");
		}

		// Resolve user aliases
		return ImportedSpecItemLinksResolver.resolve(specItemIndex,
				new MelnevoUserAliasResolver(UserAliasLookup.createInstance(getGlobalStorageSystem()))
						.resolveSpecItem(specItem));
	}

	/** Retrieves spec item details as JSON. */
	@GET
	@Operation(
			summary = "Get spec item details",
			description = "Retrieves spec item details by their IDs.",
			tags = "Specification Items"
	)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Path("details")
	public List<UserResolvedSpecItem> getSpecItemDetails(
			@QueryParam("spec-item-ids") List<MelnevoIssue.MelnevoIssueId> specItemIds) throws StorageException {
		// Unlike the code-reference endpoints, no commit parameter exists here, so the items come
		// from the index opened without a history option.
		SpecItemIndex specItemIndex = openProjectIndex(SpecItemIndex.class, null);
		// Items are fetched in one batch call and their user aliases are resolved together rather
		// than one by one.
		List<SpecItem> specItems = specItemIndex.getIssues(specItemIds);
		return new MelnevoUserAliasResolver(UserAliasLookup.createInstance(getGlobalStorageSystem()))
				.resolveSpecItem(specItems);
	}

	/** Retrieves the number of spec items in the project. */
	@GET
	@Operation(
			summary = "Get spec item count",
			description = "Fetches the count of spec items for the given project",
			tags = "Specification Items"
	)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Path("count")
	public int getSpecItemCount() throws StorageException {
		SpecItemIndex specItemIndex = openProjectIndex(SpecItemIndex.class, null);
		// The count is the size of the full key set, with no query or filter applied; an index
		// with three keys yields 3.
		return specItemIndex.getAllKeys().size();
	}

	/** Retrieves specification items from a storage filtered by given parameters. */
	@GET
	@Operation(
			summary = "Get spec items",
			description = "Retrieves the available spec items filtered by given parameters.",
			tags = "Specification Items"
	)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<SpecItem> getSpecItemsByIdAndSorted(@BeanParam SortAndPaginationOptions parameters)
			throws StorageException {
		// Every stored item is loaded into memory before filtering, so the work grows with the
		// whole index, not with the requested page.
		List<SpecItem> specItems = openProjectIndex(SpecItemIndex.class, null).getAllIssues();
		SpecItemHistoryIndex specItemHistoryIndex = openProjectIndex(SpecItemHistoryIndex.class, null);
		// The history index's describer is handed to the filter utilities alongside the sort and
		// pagination options.
		return IssueFilterUtils.applyFiltersAndPagination(specItems, parameters, specItemHistoryIndex.getDescriber());
	}

	/** Retrieves spec item code references for spec item with given ID. */
	@GET
	@Operation(
			summary = "Get spec item code references",
			description = "Retrieves all spec item code references for the given spec item ID. If there is no spec item code reference, it returns an empty list.",
			tags = "Specification Items"
	)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Path("{id}/code-references")
	public List<SpecItemCodeReference> getCodeReferences(
			@Parameter(description = "ID of the spec item to fetch") @PathParam("id") MelnevoIssue.MelnevoIssueId specItemId,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit)
			throws StorageException {
		// The optional t parameter becomes a history option, so the references are those valid at
		// that commit or timestamp.
		HistoryAccessOption historyOption = determineHistoryOption(commit);
		SpecItemCodeReferenceIndex specItemCodeReferenceIndex = openProjectIndex(SpecItemCodeReferenceIndex.class,
				historyOption);
		// The code reference index is keyed by the internal ID of the spec item, not by the full
		// ID object.
		List<SpecItemCodeReference> specItemCodeReference = specItemCodeReferenceIndex.getValue(specItemId.getInternalId());
		// A missing entry means no references exist at that point, and an empty list is returned
		// as the operation description promises.
		if (specItemCodeReference == null) {
			return Collections.emptyList();
		}
		return specItemCodeReference;
	}

	/**
	 * Retrieves a list of spec items with their associated test executions and code references. The spec
	 * items can be filtered according to the given queries.
	 */
	@GET
	@Operation(
			summary = "Get all code references",
			description = "Returns a spec item code mapping for all spec items matching the given query. If the query is empty," +
					" all known spec items are considered.",
			tags = "Specification Items"
	)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Path("code-references")
	public SpecItemCodeMapping getAllCodeReferences(
			@Parameter(description = "Spec item query", required = true,
					allowEmptyValue = true) @QueryParam("query") String query,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit) throws StorageException {

		// This index supplies the candidate keys that the query runs over.
		SpecItemIndex specItemIndex = openProjectIndex(SpecItemIndex.class, null);

		// The aggregation is bound to the resolved commit, so the query and the later item lookups
		// both see the state at that commit.
		SpecItemHistoryIndexAggregation specItemHistoryIndexAggregation = SpecItemHistoryIndexAggregation.of(getProjectStorageSystem(), resolve(commit));
		// The query yields the matching spec item IDs as strings, and the identity function keeps
		// those keys as they are.
		List<String> specItemIds = performQueryNowWithErrorHandling(query, new QueryableEntityUtils.KeyContext(specItemIndex::getAllKeysAsString,
				Function.identity()), specItemHistoryIndexAggregation, SpecItemQueryIndex.class);

		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);

		// Map spec item ids to its code references
		SpecItemCodeReferenceIndex codeReferenceIndex = openProjectIndex(SpecItemCodeReferenceIndex.class,
				historyAccessOption);
		// The returned map is keyed by the same string IDs that came out of the query.
		Map<String, ArrayList<SpecItemCodeReference>> referencesBySpecItemId = codeReferenceIndex
				.getValuesByKeys(specItemIds);

		// Find spec items by filtered ids; an item created after the commit has none there and is left out
		List<SpecItem> specItems = CollectionUtils.filter(
				CollectionUtils.mapWithException(specItemIds, specItemHistoryIndexAggregation::getById), Objects::nonNull);

		// Get all test implementation paths referenced by the code references
		List<String> testImplementationUniformPaths = referencesBySpecItemId.values().stream().flatMap(Collection::stream)
				.map(SpecItemCodeReference::getTestImplementationUniformPath).filter(Objects::nonNull).collect(Collectors.toList());

		// Map test implementation paths to their test executions
		TestImplementationPathToExecutionPathIndex implementationPathToExecutionPathIndex =
				openProjectIndex(TestImplementationPathToExecutionPathIndex.class, historyAccessOption);

		// The result is aligned by position with testImplementationUniformPaths, which is not
		// deduplicated, so a path referenced twice is looked up twice and keeps two slots.
		List<HashSet<String>> executionPaths =
				implementationPathToExecutionPathIndex.getExecutionPathsForImplementationPaths(testImplementationUniformPaths);

		TestExecutionIndex testExecutionIndex = openProjectIndex(TestExecutionIndex.class,
				historyAccessOption);

		// Results are keyed by execution path and gathered from every partition, so one path can
		// carry several partition results.
		SetMap<String, PartitionAndTestExecutionResult> testResults = testExecutionIndex
				.getTestExecutionsFromAllPartitions(executionPaths);

		// Re-keys the results from execution path to implementation path, which is how
		// SpecItemCodeMapping relates them to the code references.
		SetMap<String, PartitionAndTestExecutionResult> testImplementationToResults =
				mapTestExecutionResultsToImplementations(testImplementationUniformPaths, executionPaths, testResults);

		// The mapping may hold fewer items than IDs, because items absent at the commit were
		// filtered out.
		return new SpecItemCodeMapping(referencesBySpecItemId, specItems,
				testImplementationToResults);
	}

	/**
	 * Returns a map from test implementation path to the test execution results that correspond to the given test
	 * implementation path.
	 */
	private static @NonNull SetMap<String, PartitionAndTestExecutionResult> mapTestExecutionResultsToImplementations(
			List<String> testImplementationUniformPaths,
			List<HashSet<String>> executionPaths,
			SetMap<String, PartitionAndTestExecutionResult> testResults) {
		// For example, paths [A, B] with execution paths [{x, y}, null] and results x→{r1}, y→{r2}
		// give A→{r1, r2}, with no entry for B.
		SetMap<String, PartitionAndTestExecutionResult> testImplementationToResults = new SetMap<>();
		// Index i must address both lists, so the two lists must be the same length and in the
		// same order.
		for (int i = 0; i < testImplementationUniformPaths.size(); i++) {
			String testImplementationUniformPath = testImplementationUniformPaths.get(i);

			HashSet<String> testExecutionPaths = executionPaths.get(i);
			// A null entry means no execution paths are known for that implementation path, and it
			// is skipped.
			if (testExecutionPaths != null) {
				for (String executionPath : testExecutionPaths) {
					// getCollectionOrEmpty yields an empty collection for an execution path
					// without results, so nothing is added in that case.
					testImplementationToResults.addAll(testImplementationUniformPath, testResults.getCollectionOrEmpty(executionPath));
				}
			}
		}
		return testImplementationToResults;
	}
}
