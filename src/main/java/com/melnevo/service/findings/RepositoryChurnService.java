/*
 * Answers a GET for the repository churn of a project over a time range. The result holds commit
 * log entries and finding churn counts. The handler resolves the time range from the query options
 * and collects the commits relevant to the requested uniform path. It then sets up the repository
 * log filter with the commit-alert and finding-churn-count indexes, a user alias lookup and
 * privacy-related settings. Finally it hands the filter, the commits and both storage systems to
 * RepositoryChurnServiceUtils, which builds the RepositoryChurn result.
 */
package com.melnevo.service.findings;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.commit_alert.CommitAlertIndex;
import com.melnevo.index.tracking.FindingChurnCount;
import com.melnevo.index.tracking.index.FindingChurnCountIndex;
import com.melnevo.service.commits.RepositoryLogFilter;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.resource.TimeRangeResourceServiceBase;
import org.solmerio.engine.service.resource.TimeRangeResourceServiceQueryOptions;
import org.solmerio.engine.service.shared.data.UserResolvedRepositoryLogEntry;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Endpoint for repository churn
 */
@Path("api/projects/{project}/repository-churn")
public class RepositoryChurnService extends DeltaAnalysisServiceBase {

	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get repository churn",
			description = "Retrieves the repository churn for a time range.", tags = "Delta",
			responses = {
					@ApiResponse(responseCode = "400", description = "Neither start timestamp nor time range provided."),
					@ApiResponse(responseCode = "400",
							description = "Provided end timestamp is smaller than start timestamp."), })
	public RepositoryChurn getRepositoryChurn(
			@BeanParam TimeRangeResourceServiceQueryOptions parameters, @BeanParam RepositoryLogFilter repositoryLogFilter) throws StorageException {

		// The documented 400 cases, with neither a start nor a range given or with an end before
		// the start, concern these options.
		TimeRangeResourceServiceBase.TimeRange range = createTimeRange(parameters);
		// Commits are restricted to the resolved start and end and to the uniform path from the
		// options, which is passed as a string.
		List<CommitDescriptor> relevantCommits = getRelevantCommits(range.getStart(), range.getEnd(),
				parameters.getUniformPath().toString());

		CommitResolvingStorageSystem projectStorageSystem = getProjectStorageSystem();

		GlobalStorageSystem globalStorageSystem = getGlobalStorageSystem();

		// The two indexes and the alias lookup are opened up front because the filter receives
		// them before any log entry is built.
		CommitAlertIndex commitAlertsIndex = projectStorageSystem.openProjectIndex(CommitAlertIndex.class, null);
		FindingChurnCountIndex findingChurnCountIndex = projectStorageSystem.openProjectIndex(FindingChurnCountIndex.class, null);
		UserAliasLookup userAliasLookup = UserAliasLookup.createInstance(globalStorageSystem);

		// The filter is set up in place and then handed to the utility call below, so both set-up
		// calls must come first.
		repositoryLogFilter.setFilteringOptions(findingChurnCountIndex, commitAlertsIndex, userAliasLookup);

		// Gives the filter the global storage, the permissions of the current caller and the
		// current user, with the boolean argument fixed to true.
		repositoryLogFilter.setPrivacyRelatedFilteringInfo(true, globalStorageSystem, getPermissions(),
				getUser());

		// Fetches the project storage again through the same accessor used above, rather than
		// reusing the local variable.
		return RepositoryChurnServiceUtils
				.getRepositoryLogEntriesForCommits(repositoryLogFilter, relevantCommits,
						getProjectStorageSystem(), globalStorageSystem);
	}

	/**
	 * Result type serialized by Jackson under the property names logEntries and findingChurns, and
	 * marked for TypeScript export.
	 */
	@ExportToTypeScript
	public static class RepositoryChurn {
		private static final String LOG_ENTRIES_PROPERTY = "logEntries";
		private static final String FINDING_CHURNS_PROPERTY = "findingChurns";

		@JsonProperty(LOG_ENTRIES_PROPERTY)
		public final List<UserResolvedRepositoryLogEntry> logEntries;

		@JsonProperty(FINDING_CHURNS_PROPERTY)
		public final List<@Nullable FindingChurnCount> findingChurns;

		/**
		 * Jackson uses this constructor when reading the JSON form. Both inputs are copied into
		 * new ArrayLists, so later changes to the caller's collections do not reach this object,
		 * and a null argument fails with a NullPointerException.
		 */
		@JsonCreator
		public RepositoryChurn(@JsonProperty(LOG_ENTRIES_PROPERTY) Collection<UserResolvedRepositoryLogEntry> logEntries,
				@JsonProperty(FINDING_CHURNS_PROPERTY) List<FindingChurnCount> findingChurns) {
			this.logEntries = new ArrayList<>(logEntries);
			this.findingChurns = new ArrayList<>(findingChurns);
		}
	}
}
