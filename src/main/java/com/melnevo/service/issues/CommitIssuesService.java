/*
 * Serves a POST endpoint that maps each requested commit to the issues linked to it. The commits
 * are resolved and looked up in the commit-issue mapping index, which yields one list of issue ids
 * per commit. The distinct ids across all commits are then loaded from the issue index in a single
 * batch and their users resolved through an alias lookup. Finally the loaded issues are
 * redistributed per commit in request order, keeping a null entry where the mapping returned no
 * list.
 */
package com.melnevo.service.issues;

import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.issues.model.UserResolvedMelnevoIssue;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndex;
import org.solmerio.engine.index.shared.MelnevoIssue.MelnevoIssueId;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.user.UserAliasLookup;

@Path("api/projects/{project}/commit-issues")
public class CommitIssuesService extends ApiBase {

	/**
	 * Returns the list of issues that are associated with the given commits of the project.
	 * 
	 * @param commits
	 *            List of commit descriptors
	 * @return List of issues associated with the requested commits. If a commit is unknown `null` is returned
	 */
	@POST
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Retrieve commit issues", description = "Returns the issues associated with the given commits.", tags = "Issues")
	public List<@Nullable List<UserResolvedMelnevoIssue>> getIssuesByRepositoryCommits(
			@FormParam("commit") List<UnresolvedCommitDescriptor> commits) throws StorageException {
		RepositoryCommitIssueMappingIndex commitIssueMappingIndex = openProjectIndex(
				RepositoryCommitIssueMappingIndex.class, null);
		IssueIndex issueIndex = openProjectIndex(IssueIndex.class, null);

		// The outer list is positional, so entry i belongs to the i-th requested commit; a null
		// entry marks an unknown commit and is carried through to the result unchanged.
		List<List<MelnevoIssueId>> issueIds = commitIssueMappingIndex.getIssuesForCommits(resolveCommits(commits));
		// Deduplicating means an issue referenced by several commits is loaded and resolved only
		// once.
		Set<MelnevoIssueId> allIssueIds = extractAllIssueIds(issueIds);

		Map<MelnevoIssueId, UserResolvedMelnevoIssue> issueLookup = new HashMap<>();
		// The set is copied into a list to fix one iteration order; the loop below pairs the i-th
		// id with the i-th resolved issue, so it relies on getIssues and resolveIssues keeping
		// this order and length.
		List<MelnevoIssueId> allIssuesIdsList = new ArrayList<>(allIssueIds);
		MelnevoUserAliasResolver resolver = new MelnevoUserAliasResolver(
				UserAliasLookup.createInstance(getGlobalStorageSystem()));
		List<UserResolvedMelnevoIssue> issueList = resolver.resolveIssues(issueIndex.getIssues(allIssuesIdsList));
		for (int i = 0; i < issueList.size(); i++) {
			issueLookup.put(allIssuesIdsList.get(i), issueList.get(i));
		}
		return createResult(issueIds, issueLookup);
	}

	/**
	 * Rebuilds the per-commit lists from the lookup. Ids with no loaded issue are dropped, e.g.
	 * ids [A, B] where only A was found give a list holding just A's issue.
	 */
	private static List<List<UserResolvedMelnevoIssue>> createResult(List<List<MelnevoIssueId>> issueIds,
			Map<MelnevoIssueId, UserResolvedMelnevoIssue> issueLookup) {
		List<List<UserResolvedMelnevoIssue>> result = new ArrayList<>();
		for (List<MelnevoIssueId> issueIdList : issueIds) {
			if (issueIdList != null) {
				List<UserResolvedMelnevoIssue> issues = issueIdList.stream().map(issueLookup::get)
						.filter(Objects::nonNull).collect(Collectors.toList());
				result.add(issues);
			} else {
				result.add(null);
			}
		}
		return result;
	}

	/**
	 * Collects the union of all ids, skipping the null lists of unknown commits.
	 */
	private static Set<MelnevoIssueId> extractAllIssueIds(List<List<MelnevoIssueId>> issueIds) {
		Set<MelnevoIssueId> allIssueIds = new HashSet<>();
		for (List<MelnevoIssueId> issueIdList : issueIds) {
			if (issueIdList != null) {
				allIssueIds.addAll(issueIdList);
			}
		}
		return allIssueIds;
	}

}
