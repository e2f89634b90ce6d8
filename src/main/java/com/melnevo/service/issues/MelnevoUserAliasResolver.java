/*
 * Turns the author and assignee alias strings of issues and spec items into User objects through a
 * UserAliasLookup, wrapping each input in its user-resolved counterpart. Every alias goes through
 * resolveUserAndSanitize; an unresolved single alias becomes a null user, while unresolved
 * additional assignees are dropped. The list methods treat null elements differently: the issue
 * variants keep them in place, and the spec item variant removes them.
 */
package com.melnevo.service.issues;

import com.melnevo.index.issues.model.UserResolvedMelnevoIssue;
import com.melnevo.index.requirements_tracing.model.SpecItem;
import com.melnevo.index.requirements_tracing.model.UserResolvedSpecItem;
import com.melnevo.service.testgap.MelnevoIssueWithTgaInfo;
import com.melnevo.service.testgap.UserResolvedMelnevoIssueWithTgaInfo;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserAliasLookup;

public class MelnevoUserAliasResolver {

	private final UserAliasLookup userAliasLookup;

	public MelnevoUserAliasResolver(UserAliasLookup userAliasLookup) {
		this.userAliasLookup = userAliasLookup;
	}

	public UserResolvedMelnevoIssue resolveIssue(MelnevoIssue issue) {
		return new UserResolvedMelnevoIssue(
				issue, resolveUser(issue.getAssignee()),
				resolveUser(issue.getAuthor()));
	}

	public List<UserResolvedMelnevoIssue> resolveIssues(List<? extends MelnevoIssue> issues) {
		return issues.stream().map(issue -> {
			// Null entries stay null in place, so the output has the same size and order as the
			// input list.
			if (issue == null) {
				return null;
			} else {
				return new UserResolvedMelnevoIssue(
						issue, resolveUser(issue.getAssignee()),
						resolveUser(issue.getAuthor()));
			}
		}).collect(Collectors.toList());
	}
	
	public List<UserResolvedMelnevoIssueWithTgaInfo> resolveIssuesWithTga(List<? extends MelnevoIssueWithTgaInfo> issues) {
		return issues.stream().map(issue -> {
			if (issue == null) {
				return null;
			} else {
				return new UserResolvedMelnevoIssueWithTgaInfo(
						issue, resolveUser(issue.getAssignee()),
						resolveUser(issue.getAuthor()));
			}
		}).collect(Collectors.toList());
	}

	public UserResolvedSpecItem resolveSpecItem(SpecItem specItem) {
		return new UserResolvedSpecItem(
				specItem, resolveUser(specItem.getAssignee()),
				resolveUser(specItem.getAuthor()),
				resolveUsers(specItem.getAdditionalAssignees()));
	}

	public List<UserResolvedSpecItem> resolveSpecItem(List<SpecItem> specItems) {
		// Unlike the issue lists, null spec items are filtered out, so the result can be shorter
		// than the input.
		return specItems.stream().filter(Objects::nonNull)
				.map(specItem -> new UserResolvedSpecItem(
						specItem, resolveUser(specItem.getAssignee()),
						resolveUser(specItem.getAuthor()),
						resolveUsers(specItem.getAdditionalAssignees())))
				.collect(Collectors.toList());
	}

	private @Nullable User resolveUser(String alias) {
		return userAliasLookup.resolveUserAndSanitize(alias);
	}

	private @NonNull List<@NonNull User> resolveUsers(List<String> aliases) {
		// Unresolved aliases are dropped, so for aliases a and b where only a resolves, the result
		// holds one user; the alias list itself must not be null.
		return aliases.stream().map(userAliasLookup::resolveUserAndSanitize).filter(Objects::nonNull)
				.collect(Collectors.toList());
	}
}
