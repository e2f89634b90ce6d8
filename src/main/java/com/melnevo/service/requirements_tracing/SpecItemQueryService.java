/*
 * Serves spec item queries for a project at a chosen point in history, plus autocompletion, query
 * validation and the list of known columns. The main query resolves the optional commit parameter,
 * builds a history aggregation for that commit, and runs the query over the keys of the spec item
 * index. The matching items are loaded from the aggregation, filtered and paginated in memory, and
 * then enriched in three steps: user aliases, imported links and types, and code references read
 * at the same commit. The autocomplete and columns endpoints build the same kind of aggregation
 * from their own commit parameter, while validation uses only the query index.
 */
package com.melnevo.service.requirements_tracing;

import com.melnevo.index.issue_reference.SpecItemCodeReferenceIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemHistoryIndexAggregation;
import com.melnevo.index.requirements_tracing.index.SpecItemIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemQueryIndex;
import com.melnevo.index.requirements_tracing.model.SpecItem;
import com.melnevo.service.issues.IssueFilterUtils;
import com.melnevo.service.issues.QueryServiceBase;
import com.melnevo.service.issues.SortAndPaginationOptions;
import com.melnevo.service.issues.MelnevoUserAliasResolver;
import com.melnevo.service.requirements_tracing.imported_links_resolution.ImportedLinksAndTypeResolvedSpecItem;
import com.melnevo.service.requirements_tracing.imported_links_resolution.ImportedSpecItemLinksResolver;
import com.melnevo.service.requirements_tracing.references.ReferenceResolvedSpecItem;
import com.melnevo.service.requirements_tracing.references.SpecItemCodeReferenceResolver;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.keyed.query.autocomplete.AutocompletionResult;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.issue.QueryableEntityUtils;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.user.UserAliasLookup;

/**
 * Allows to query the spec items present for given project, by providing a
 * query.
 */
@Path("api/projects/{project}/spec-item-query")
public class SpecItemQueryService extends QueryServiceBase {

	/**
	 * Queries spec items for a given project, using the query parameter of the
	 * request.
	 */
	@GET
	@Operation(
			tags = "Specification Items",
			summary = "Perform spec item query",
			description = "Retrieves the size and list of spec items for the query.",
			responses = {
					@ApiResponse(responseCode = "400", description = "Could not process query.", content = @Content(mediaType = "application/json", schema = @Schema(implementation = QueryParserFailure.class)))
			}
	)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public IssueQueryResult performSpecItemQuery(
			@QueryParam("query") @Parameter(description = "Spec item query", required = true, allowEmptyValue = true) String query,
			@BeanParam SortAndPaginationOptions parameters,
			@QueryParam("t") @Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") UnresolvedCommitDescriptor unresolvedCommit
	) throws StorageException {
		// Opened without a history access option, unlike the code reference index below. It
		// supplies the candidate keys for the query and the link lookups.
		SpecItemIndex specItemIndex = openProjectIndex(SpecItemIndex.class, null);
		CommitDescriptor resolvedCommit = resolve(unresolvedCommit);
		SpecItemHistoryIndexAggregation specItemHistoryIndexAggregation = SpecItemHistoryIndexAggregation
				.of(getProjectStorageSystem(), resolvedCommit);
		// Code references are read at the resolved commit, so they match the spec item versions
		// taken from the aggregation.
		SpecItemCodeReferenceIndex codeReferenceIndex = openProjectIndex(SpecItemCodeReferenceIndex.class,
				IndexUtils.createReadHistoryAccessOption(resolvedCommit));

		// Candidate keys come from the spec item index and are turned into issue IDs by the key
		// context. The query is then evaluated against the aggregation at the resolved commit.
		List<MelnevoIssue.MelnevoIssueId> specItemIds = performQueryNowWithErrorHandling(
				query, new QueryableEntityUtils.KeyContext<>(specItemIndex::getAllKeys, MelnevoIssue.MelnevoIssueId::fromInternalId),
				specItemHistoryIndexAggregation, SpecItemQueryIndex.class);

		List<SpecItem> specItems = new ArrayList<>();
		// An ID can have no entry in the aggregation at the resolved commit; getById then returns
		// null and the item is skipped. For example, 5 matching IDs with 1 missing at that commit
		// give 4 items.
		for (MelnevoIssue.MelnevoIssueId specItemId : specItemIds) {
			SpecItem specItem = specItemHistoryIndexAggregation.getById(specItemId);
			if (specItem != null) {
				specItems.add(specItem);
			}
		}

		// Filtering and pagination run in memory on the fully loaded list, so each request loads
		// every matched item first.
		specItems = IssueFilterUtils.applyFiltersAndPagination(specItems, parameters,
				specItemHistoryIndexAggregation.getDescriber());

		// A new alias lookup is created from global storage on each request.
		MelnevoUserAliasResolver userAliasResolver = new MelnevoUserAliasResolver(
				UserAliasLookup.createInstance(getGlobalStorageSystem()));
		// Aliases are resolved before imported links, and the link resolver receives the
		// alias-resolved items.
		List<ImportedLinksAndTypeResolvedSpecItem> resolvedSpecItems = ImportedSpecItemLinksResolver.resolve(
				specItemIndex,
				userAliasResolver.resolveSpecItem(specItems));

		List<ReferenceResolvedSpecItem> referenceResolvedSpecItems = SpecItemCodeReferenceResolver.resolve(
				codeReferenceIndex,
				resolvedSpecItems);

		// The total is the number of query matches, taken before filtering, pagination and the
		// skipped null entries. For example, 120 matches with a page of 50 return a total of 120
		// and a list of 50.
		return IssueQueryResult.ofSpecItems(specItemIds.size(), referenceResolvedSpecItems,
				parameters.getNextStartIndex());
	}

	/**
	 * Provides possible autocompletion instances of the token to allow the user
	 * to see the tokens available.
	 */
	@GET
	@Path("autocomplete")
	@Operation(
			tags = "Specification Items",
			summary = "Get autocompletion suggestions",
			description = "Retrieves a list of autocompletion suggestions for the given query"
	)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public AutocompletionResult getAutocompletionSuggestions(
			@QueryParam("token") @Parameter(description = "Token to generate autocompletion suggestions for", required = true, allowEmptyValue = true) String queryTerm,
			@QueryParam("t") @Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") UnresolvedCommitDescriptor unresolvedCommit

	) throws StorageException {
		// Suggestions come from the aggregation at the requested commit, while the query index is
		// opened without a history option.
		SpecItemQueryIndex queryIndex = openProjectIndex(SpecItemQueryIndex.class, null);
		return getAutocompletionSuggestions(
				SpecItemHistoryIndexAggregation.of(getProjectStorageSystem(), resolve(unresolvedCommit)), queryTerm,
				queryIndex);
	}

	/**
	 * Provides information whether the given query is valid.
	 */
	@GET
	@Path("validation")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(
			tags = "Specification Items",
			summary = "Validate spec item query",
			description = "Decided whether an spec item query is valid"
	)
	public boolean isQueryValid(
			@QueryParam("query") @Parameter(description = "Spec item query to validate", required = true, allowEmptyValue = true) String queryTerm
	) throws StorageException {
		// Validation takes no commit parameter and only consults the query index.
		SpecItemQueryIndex queryIndex = openProjectIndex(SpecItemQueryIndex.class, null);
		return validateQuery(queryTerm, queryIndex);
	}

	/**
	 * Returns the names of all columns known for spec items.
	 */
	@GET
	@Path("columns")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(
			tags = "Issues",
			summary = "Get available column names",
			description = "Returns the names of all columns that are available for specification item entities"
	)
	public List<String> getKnownColumns(
			@QueryParam("t") @Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") UnresolvedCommitDescriptor unresolvedCommit
	) throws StorageException {
		// getKnownColumns returns a pair, and only its first list, the column names, is returned
		// to the client.
		return SpecItemHistoryIndexAggregation.of(getProjectStorageSystem(), resolve(unresolvedCommit)).getKnownColumns()
				.getFirstList();
	}
}
