/*
 * Serves a project's issue REST endpoints: fetching one issue, fetching details for a list of IDs,
 * counting issues, listing all issues with sorting and pagination, listing all IDs, and
 * autocompleting issue IDs. The single and list lookups read the issue index and pass their
 * results through a user alias resolver built from global storage. The sorted listing takes every
 * key of the issue index and loads each issue from the issue history index before filtering.
 * Autocompletion matches the token against internal IDs and ranks hits with a prefix-priority
 * comparator keyed on "externalId|connectorId".
 */
package com.melnevo.service.issues;

import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.issues.model.UserResolvedMelnevoIssue;
import com.melnevo.index.utils.IssueUtils;
import com.melnevo.service.autocomplete.EntityFilterHelper;
import com.melnevo.service.autocomplete.IAutocompletionService;
import com.melnevo.service.autocomplete.PrefixPriorityComparator;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.solmerio.engine.index.issue.IssueHistoryIndex;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.index.shared.MelnevoIssue.MelnevoIssueId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.doc.EServiceType;
import org.solmerio.engine.service.api.doc.ServiceType;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.NumbersAwareStringComparator;
import org.solmerio.lib.commons.string.StringUtils;

@Path("api/projects/{project}/issues")
public class IssueService extends ApiBase implements IAutocompletionService<String> {

	/**
	 * Shared parameter documentation for the "connectorId|issueId" format, with its example
	 * "issues1|TS-123"; it is prepended to several parameter descriptions.
	 */
	public static final String MELNEVO_ISSUE_ID_PARAMETER_FORMAT_DESCRIPTION = "The format is the connector ID of the originating issue tracker/requirements management tool (as specified in the connector settings in the project configuration), followed by the separator '|', followed by the ID of the issue, as it is provided by the external issue tracker/requirements management tool. For example, an issue with the ID \"TS-123\" is imported using an issue tracker connector with the connector ID \"issues1\". The expected ID is then \"issues1|TS-123\".";
	/**
	 * Extends the base description with the bare-ID form, for endpoints that also accept it.
	 */
	public static final String COMPATIBILITY_ISSUE_ID_PARAMETER_FORMAT_DESCRIPTION =
			MELNEVO_ISSUE_ID_PARAMETER_FORMAT_DESCRIPTION +
					" For compatibility reasons, using only the issue ID (e.g. \"TS-123\") is also supported but discouraged.";

	/** Returns the issue with the given ID or throws a 404. */
	@GET
	@Operation(summary = "Get issue", description = "Retrieves an issue by ID.", tags = { "Issues" }, responses = {
			@ApiResponse(responseCode = "404", description = "The issue with given ID could not be found."),
			@ApiResponse(responseCode = "409", description = "Multiple issues for the given ID were found for different connectors.") })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Path("{issueId}")
	public UserResolvedMelnevoIssue getIssue(
			@Parameter(description = "ID of the issue to retrieve. " + COMPATIBILITY_ISSUE_ID_PARAMETER_FORMAT_DESCRIPTION)
			@PathParam("issueId")
			String issueId)
			throws StorageException {
		IssueIndex issueIndex = openProjectIndex(IssueIndex.class, null);
		Optional<MelnevoIssue> issue = IssueUtils.getSingleIssueForId(issueIndex, issueId, true);
		// An empty lookup becomes a NotFoundException, which JAX-RS turns into a 404 response
		// carrying the requested ID in the message.
		if (issue.isEmpty()) {
			throw new NotFoundException("The issue with ID '" + issueId + "' could not be found!");
		}
		// A new alias resolver is built for each request from the global storage system before the
		// found issue is returned.
		return new MelnevoUserAliasResolver(UserAliasLookup.createInstance(getGlobalStorageSystem()))
				.resolveIssue(issue.get());
	}

	/** Retrieves issue details for a list of ids. */
	@GET
	@Operation(summary = "Get issues details", description = "Retrieves issue details by their IDs.", tags = {
			"Issues" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Path("details")
	public List<UserResolvedMelnevoIssue> getIssuesDetails(
			@Parameter(description = "IDs of the issues to retrieve. " + MELNEVO_ISSUE_ID_PARAMETER_FORMAT_DESCRIPTION)
			@QueryParam("issue-ids")
			List<String> issueIds)
			throws StorageException {
		IssueIndex issueIndex = openProjectIndex(IssueIndex.class, null);
		// The IDs from the repeated "issue-ids" query parameter are looked up as internal IDs in
		// the issue index.
		List<MelnevoIssue> issueDetails = issueIndex.getIssuesForInternalIds(issueIds);
		return new MelnevoUserAliasResolver(UserAliasLookup.createInstance(getGlobalStorageSystem()))
				.resolveIssues(issueDetails);
	}

	/** Returns the total issue count. */
	@GET
	@Path("count")
	@Operation(summary = "Get issue count", description = "Retrieves the overall issue count.", tags = { "Issues" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public int getIssueCount() throws StorageException {
		IssueIndex issueIndex = openProjectIndex(IssueIndex.class, null);
		// The count is the size of the full key list, so all keys are loaded just to count them.
		return issueIndex.getAllKeys().size();
	}

	/**
	 * Returns all issues, sortable and paginatable, as accepted by {@link IssueFilterUtils}.
	 */
	@GET
	@Operation(summary = "Get issues", description = "Retrieves the available issues filtered by given parameters.", tags = {
			"Issues" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<MelnevoIssue> getIssuesByIdAndSorted(@BeanParam SortAndPaginationOptions parameters)
			throws StorageException {
		// Keys come from the issue index, but the issue objects are read from the issue history
		// index by those keys.
		List<MelnevoIssueId> issueIds = openProjectIndex(IssueIndex.class, null).getAllKeys();
		IssueHistoryIndex issueHistoryIndex = openProjectIndex(IssueHistoryIndex.class, null);

		// mapWithException lets a StorageException from getById propagate out of the mapping and
		// end the request.
		List<MelnevoIssue> issues = CollectionUtils.mapWithException(issueIds,
				issueHistoryIndex::getById);

		// Filtering and pagination run in memory after every issue has been loaded.
		return IssueFilterUtils.applyFiltersAndPagination(issues, parameters,
				issueHistoryIndex.getDescriber());
	}

	/**
	 * Returns the IDs of all issues.
	 */
	@GET
	@Path("ids")
	@Operation(summary = "Get issue IDs", description = "Gets issue IDs of all available issues.", tags = {
			"Issues" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<MelnevoIssueId> getIssueIds() throws StorageException {
		IssueIndex index = openProjectIndex(IssueIndex.class, null);
		return index.getAllKeys();
	}

	/**
	 * Autocompletion over issue IDs; maxResults defaults to 50 when "max_matches" is absent.
	 */
	@Override
	@GET
	@Path("find")
	@ServiceType(EServiceType.WEB_UI)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public Collection<String> findWithAutocompletion(@QueryParam("token") String searchQuery,
			@QueryParam("regex") boolean regex,
			@QueryParam("max_matches") @DefaultValue("50") int maxResults) throws StorageException {
		// A null or empty token returns an empty list right away, before any index is opened.
		if (StringUtils.isEmpty(searchQuery)) {
			return Collections.emptyList();
		}

		// The helper matches the search token, as plain text or as a regex, against each key's
		// internal ID.
		EntityFilterHelper<MelnevoIssueId> entityFilterHelper = new EntityFilterHelper<>(
				MelnevoIssueId::getInternalId);

		IssueIndex issueIndex = openProjectIndex(IssueIndex.class, null);

		// Results are capped at maxResults and ranked by the prefix-priority comparator on
		// "externalId|connectorId", with ties ordered by the numbers-aware string comparator. Only
		// the internal ID strings of the ranked keys are returned.
		return entityFilterHelper.filter(
						issueIndex.getAllKeys(), searchQuery, regex, maxResults,
						new PrefixPriorityComparator<>(
								searchQuery, regex,
								issue -> issue.getExternalId() + "|" + issue.getConnectorId(),
								new NumbersAwareStringComparator()
						)
				).map(MelnevoIssueId::getInternalId)
				.collect(Collectors.toList());
	}
}
