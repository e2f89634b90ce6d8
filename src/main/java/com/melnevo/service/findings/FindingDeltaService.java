/*
 * Serves the finding delta of a project over a time range, either as a FindingDelta or as an SVG
 * badge built from it. Both endpoints first resolve an optional user group. Without a group, the
 * delta is computed for the requested uniform path. With a group, the request is refused if the
 * developer-log privacy option is on; otherwise the delta is assembled from the finding churn of
 * commits whose logged author matches a member's full name or alias. Either delta then passes
 * through applyFiltersToFindingDelta, which applies the blacklist filter, then the basic filter
 * settings, and last the optional reduction to numbers only.
 */
package com.melnevo.service.findings;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.index.findings.calculation.BasicFindingsFilterSettings;
import com.melnevo.index.findings.calculation.EBlacklistingOption;
import com.melnevo.index.findings.calculation.FindingDeltaCalculator;
import com.melnevo.index.findings.calculation.FindingsBlacklistFilter;
import com.melnevo.index.findings.calculation.FindingsCalculationInfo;
import com.melnevo.index.findings.calculation.FindingsServiceUtils;
import com.melnevo.index.findings.calculation.FindingsSummaryCalculator;
import com.melnevo.index.tracking.FindingChurnList;
import com.melnevo.index.tracking.index.FindingChurnListIndex;
import com.melnevo.service.findings.badge.FindingBadgeCreator;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.ForbiddenException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.option.DataPrivacyOption;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.index.shared.RepositoryLogEntryAggregate;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.authentication.Badge;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.versioning.PublicApi;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.resource.TimeRangeResourceServiceQueryOptions;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Service for retrieving {@link FindingDelta}s.
 */
@Path("api/projects/{project}/findings/delta")
public class FindingDeltaService extends DeltaAnalysisServiceBase {

	/**
	 * Checks if the given commit was authored by any member of the given group. This is done via the given
	 * {@link RepositoryLogIndex}.
	 */
	private static boolean isCommitAuthoredByGroupMember(CommitDescriptor commitDescriptor,
			RepositoryLogIndex repositoryLogIndex, Set<UserFullNameAndAliases> groupMembers) throws StorageException {
		// The author is taken from the repository log entry for the commit, not from the commit
		// descriptor itself.
		RepositoryLogEntryAggregate logEntry = repositoryLogIndex.getEntry(commitDescriptor);
		// A commit with no log entry cannot be attributed to anyone, so it counts as not authored
		// by the group and is dropped from the relevant commits.
		if (logEntry == null) {
			return false;
		}
		return isMemberOfGroup(groupMembers, logEntry.getAuthor());
	}

	/**
	 * Checks whether the given commit author is part of the group member list. This is done by checking the full name
	 * and all aliases.
	 */
	private static boolean isMemberOfGroup(Set<UserFullNameAndAliases> groupMembers, String findingCommitAuthor) {
		// Matching is exact, case-sensitive string equality, first against the full name and then
		// against each alias, and the first hit ends the search. For example, a member with full
		// name "Dev One" and alias "dev1" matches author "dev1" through the alias, but does not
		// match "dev one".
		for (UserFullNameAndAliases user : groupMembers) {
			if (user.fullName.equals(findingCommitAuthor)) {
				return true;
			}

			if (user.aliases.stream().anyMatch(findingCommitAuthor::equals)) {
				return true;
			}
		}
		// An empty member set always reaches this line, so no commit passes the group filter.
		return false;
	}

	/**
	 * Returns the {@link FindingDelta} for the given time range.
	 */
	@GET
	@Operation(summary = "Get finding delta", description = "Retrieves the finding delta (i.e., the list of newly added and deleted findings) for the given uniform path and time range.", tags = {
			"Findings", "Delta" }, responses = {
					@ApiResponse(responseCode = "400", description = "Neither start timestamp nor time range provided."),
					@ApiResponse(responseCode = "400", description = "Provided end timestamp is smaller than start timestamp.") })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public FindingDelta getFindingDelta(@BeanParam TimeRangeResourceServiceQueryOptions timeRangeParameters,
			@BeanParam BasicFindingsFilterSettings filterSettings,
			@Parameter(description = "Indicates whether the result should contain the actual delta findings.") @QueryParam("numeric-delta-only") boolean numericDeltaOnly,
			@Parameter(description = "Filter findings changed by commits of this user group. "
					+ "The group needs at least 3 members.") @QueryParam("group") String userGroupName)
					throws StorageException {
		// An empty result falls back to the plain path-based delta; only a present group switches
		// to filtering by commit author.
		Optional<UserGroup> userGroup = getValidatedUserGroup(userGroupName);
		if (userGroup.isEmpty()) {
			return calculateFindingDeltaForPath(timeRangeParameters, filterSettings, numericDeltaOnly,
					timeRangeParameters.getUniformPath());
		}

		// The privacy option is read only on the group path, because that path attributes findings
		// to other developers' commits. When developers may see only their own commits, the
		// request fails with a 403.
		DataPrivacyOption dataPrivacyOption = DataPrivacyOption.getDataPrivacyOption(
				getGlobalStorageSystem());
		if (dataPrivacyOption.limitDevelopersLogToOwnCommits) {
			throw new ForbiddenException("Privacy option is enabled.");
		}
		return calculateFindingDeltaForGroup(timeRangeParameters, filterSettings, numericDeltaOnly, userGroup.get());
	}

	/**
	 * Creates a SVG badge for the finding delta.
	 *
	 */
	@GET
	@Badge
	@Path("badge")
	@PublicApi(since = EMelnevoVersion.VERSION_5_9_0)
	@Operation(summary = "Get finding delta badge", description = "Creates a badge for the finding delta, i.e. for the count of newly added, unmodified, and deleted findings.", tags = {
			"Findings", "Delta" }, responses = {
					@ApiResponse(responseCode = "400", description = "Neither start timestamp nor time range provided."),
					@ApiResponse(responseCode = "400", description = "Provided end timestamp is smaller than start timestamp.") })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Produces("image/svg+xml")
	public byte[] getFindingDeltaBadge(@BeanParam TimeRangeResourceServiceQueryOptions timeRangeParameters,
			@BeanParam BasicFindingsFilterSettings filterSettings,
			@Parameter(description = "Indicates whether the result should contain the actual delta findings.") @QueryParam("numeric-delta-only") boolean numericDeltaOnly,
			@Parameter(description = "Filter findings changed by commits of this user group. "
					+ "The group needs at least 3 members.") @QueryParam("group") @Nullable String userGroupName)
					throws StorageException {
		// Branches exactly as getFindingDelta does, including the privacy refusal, so the badge
		// never shows a group delta that the JSON endpoint would refuse.
		FindingDelta findingDelta;
		Optional<UserGroup> userGroup = getValidatedUserGroup(userGroupName);
		if (userGroup.isPresent()) {
			DataPrivacyOption dataPrivacyOption = DataPrivacyOption.getDataPrivacyOption(
					getGlobalStorageSystem());
			if (dataPrivacyOption.limitDevelopersLogToOwnCommits) {
				throw new ForbiddenException("Privacy option is enabled.");
			}
			findingDelta = calculateFindingDeltaForGroup(timeRangeParameters, filterSettings, numericDeltaOnly,
					userGroup.get());
		} else {
			findingDelta = calculateFindingDeltaForPath(timeRangeParameters, filterSettings, numericDeltaOnly,
					timeRangeParameters.getUniformPath());
		}

		// The SVG markup from FindingBadgeCreator is returned as bytes to match the image/svg+xml
		// response type.
		return StringUtils.stringToBytes(new FindingBadgeCreator(findingDelta, false).createBadge());

	}

	/** Calculates the {@link FindingDelta} for the given uniform path and time range. */
	private FindingDelta calculateFindingDeltaForPath(TimeRangeResourceServiceQueryOptions timeRangeParameters,
			BasicFindingsFilterSettings filterSettings, boolean numericDeltaOnly, UniformPath uniformPath)
					throws StorageException {
		// The start and end commits of this range bound the unfiltered delta; the end commit is
		// also used later for the blacklist lookup.
		TimeRange range = createTimeRange(timeRangeParameters);

		// One calculation info instance is shared by the delta computation, the filter step and
		// every summary that is rebuilt.
		FindingsCalculationInfo calculationInfo = new FindingsCalculationInfo(serviceInfo);
		// The delta is computed without any filtering here; blacklist and filter settings are
		// applied afterwards in applyFiltersToFindingDelta.
		FindingDelta findingDelta = FindingDeltaCalculator.computeUnfilteredDelta(uniformPath.toString(),
				range.getStart(), range.getEnd(), calculationInfo, numericDeltaOnly);

		return applyFiltersToFindingDelta(filterSettings, numericDeltaOnly, calculationInfo, findingDelta, range);
	}

	/** Calculates the {@link FindingDelta} for the given user group and time range. */
	private FindingDelta calculateFindingDeltaForGroup(TimeRangeResourceServiceQueryOptions timeRangeParameters,
			BasicFindingsFilterSettings filterSettings, boolean numericDeltaOnly, UserGroup userGroup)
					throws StorageException {
		TimeRange range = createTimeRange(timeRangeParameters);
		// The repository log index is opened once and reused for the author lookup of every
		// candidate commit.
		RepositoryLogIndex repositoryLogIndex = openProjectIndex(RepositoryLogIndex.class, null);

		// Members are resolved before commits are scanned, so each commit check is a comparison
		// against data already in memory.
		Set<UserFullNameAndAliases> groupMembers = getGroupMembers(userGroup);

		FindingsCalculationInfo calculationInfo = new FindingsCalculationInfo(serviceInfo);

		FindingChurnList findingChurnList = calculateFindingChurnList(timeRangeParameters, range, repositoryLogIndex,
				groupMembers);

		// A null churn list means no relevant commits yielded churn. An empty delta with a summary
		// of no findings is returned directly and skips the filters, since it holds nothing to
		// filter.
		if (findingChurnList == null) {
			return FindingDelta.create(Collections.emptyList(), Collections.emptyList(), Collections.emptyList(),
					FindingsSummaryCalculator.createFindingsSummary(Collections.emptyList(), false, calculationInfo));
		}

		// The churn list supplies the added, changed-code and removed lists directly. Its summary
		// is built from all tracked findings of the churn list, that is, the values of its
		// findings map.
		FindingDelta findingDelta = FindingDelta.create(findingChurnList.getAddedFindings(),
				findingChurnList.getFindingsInChangedCode(), findingChurnList.getRemovedFindings(),
				FindingsSummaryCalculator.createFindingsSummary(new ArrayList<>(findingChurnList.getAllFindings().values()),
						false, calculationInfo));

		// Group deltas go through the same filtering as path deltas, with the blacklist read at
		// the range end's branch.
		return applyFiltersToFindingDelta(filterSettings, numericDeltaOnly, calculationInfo, findingDelta, range);
	}

	/** Retrieves a {@link UserGroup}'s members as set of full-names and aliases. */
	private @NonNull Set<UserFullNameAndAliases> getGroupMembers(UserGroup userGroup) throws StorageException {
		// Each user name of the group is resolved through the user index.
		UserIndex userIndex = openGlobalIndex(UserIndex.class);
		// The result is a set, so two users with equal full name and aliases collapse into one
		// entry through record equality.
		return CollectionUtils.mapWithException(userGroup.getUserNames(), userIndex::getValue).stream()
				.map(user -> new UserFullNameAndAliases(user.getFullName(), user.getAliases()))
				.collect(Collectors.toSet());
	}

	/**
	 * Calculates the {@link FindingChurnList} for the relevant (= authored by members of the group) commits for the
	 * given range.
	 */
	private @Nullable FindingChurnList calculateFindingChurnList(TimeRangeResourceServiceQueryOptions timeRangeParameters,
			TimeRange range, RepositoryLogIndex repositoryLogIndex, Set<UserFullNameAndAliases> groupMembers)
					throws StorageException {
		// Candidate commits are those in the range that touch the requested uniform path; the
		// author filter below narrows them to commits by group members.
		List<CommitDescriptor> relevantCommits = getRelevantCommits(range.getStart(), range.getEnd(),
				timeRangeParameters.getUniformPath().toString());
		relevantCommits = CollectionUtils.filterWithException(relevantCommits,
						commitDescriptor -> isCommitAuthoredByGroupMember(commitDescriptor, repositoryLogIndex, groupMembers));

		// The churn of the remaining commits is combined through the churn list index. The result
		// may be null, which the caller handles.
		return FindingsServiceUtils.getFindingChurnListForCommits(relevantCommits,
				openProjectIndex(FindingChurnListIndex.class, null));
	}

	/**
	 * Applies the filters from the {@link BasicFindingsFilterSettings} to the given {@link FindingDelta}. If
	 * {@code numericDeltaOnly} is set to true, only the numeric delta (number of new + modified + deleted findings)
	 * is returned.
	 */
	private @NonNull FindingDelta applyFiltersToFindingDelta(BasicFindingsFilterSettings filterSettings,
			boolean numericDeltaOnly, FindingsCalculationInfo calculationInfo,
			FindingDelta findingDelta, TimeRange deltaRange) throws StorageException {
		// When the blacklisting option is ALL, the blacklist step is skipped and blacklisted
		// findings are not removed here.
		if (filterSettings.getBlacklistingOption() != EBlacklistingOption.ALL) {
			findingDelta = applyBlacklistFilter(findingDelta, calculationInfo, filterSettings,
					deltaRange.getEnd());
		}

		// The basic filter settings run after the blacklist step, so they see only the findings
		// that survived it.
		findingDelta = FindingDeltaCalculator.applyFilter(findingDelta, filterSettings, calculationInfo);

		// The reduction to numbers comes last, so whatever counts it keeps are taken from the
		// fully filtered delta rather than the raw one.
		if (numericDeltaOnly) {
			return FindingDeltaCalculator.getNumericDeltaOnly(findingDelta);
		}

		return findingDelta;
	}

	/** Applies the blacklist filter to the {@link FindingDelta}. */
	private FindingDelta applyBlacklistFilter(FindingDelta findingDelta, FindingsCalculationInfo calculationInfo,
											  BasicFindingsFilterSettings filterSettings, CommitDescriptor deltaEnd) throws StorageException {
		// The blacklist is read at the head of the delta end's branch. Blacklist entries made
		// after the end commit therefore still apply.
		PairList<String, FindingBlacklistInfo> blackListedEntries = FindingsBlacklistFilter
				.getBlacklist(getProjectStorageSystem(), HistoryAccessOption.readHead(deltaEnd.getBranchName()));
		// One filter built from a single blacklist snapshot is used for all three lists, so every
		// category is judged by the same entries.
		FindingsBlacklistFilter findingsBlacklistFilter = new FindingsBlacklistFilter(
				filterSettings.getBlacklistingOption(), blackListedEntries);

		// Each category is filtered on its own, so a finding stays in the list it came from.
		List<TrackedFinding> addedFindings = findingsBlacklistFilter.applyBlacklistFilter(findingDelta.getAddedFindings())
				.getFindings();
		List<TrackedFinding> changedCodeFindings = findingsBlacklistFilter
				.applyBlacklistFilter(findingDelta.getFindingsInChangedCode()).getFindings();
		List<TrackedFinding> removedFindings = findingsBlacklistFilter
				.applyBlacklistFilter(findingDelta.getRemovedFindings()).getFindings();

		// The incoming summary still counts blacklisted findings, so a new summary is built from
		// the union of the three filtered lists. For example, 4 added findings with 1 blacklisted,
		// plus 2 changed-code and 3 removed findings, give a summary over 3 + 2 + 3 = 8 findings.
		List<TrackedFinding> allFindings = new ArrayList<>();
		allFindings.addAll(removedFindings);
		allFindings.addAll(changedCodeFindings);
		allFindings.addAll(addedFindings);

		findingDelta = FindingDelta.create(addedFindings, changedCodeFindings, removedFindings,
				FindingsSummaryCalculator.createFindingsSummary(allFindings, false, calculationInfo));
		return findingDelta;
	}

	/** Defines a user group member. */
	private record UserFullNameAndAliases(String fullName, List<String> aliases) {
	}

}
