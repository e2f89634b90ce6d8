package com.melnevo.service.commits;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.melnevo.index.commit_alert.CommitAlertIndex;
import com.melnevo.index.commit_alert.CommitAlerts;
import com.melnevo.index.tracking.FindingChurnCount;
import com.melnevo.index.tracking.index.FindingChurnCountIndex;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ECommitType;
import org.solmerio.engine.index.shared.IRepositoryLogEntry;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.repository.RepositoryLogFileUtils;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Filter for repository log entries based on author, commit type etc. */
public class RepositoryLogFilter extends RepositoryLogFilterBase {

    /**
     * Query parameter name for users; kept package-visible so other classes can refer to the same
     * name.
     */
    static final String FILTER_USERS_PARAMETER = "users";

    @Parameter(description = "User names to filter for.")
    @QueryParam(FILTER_USERS_PARAMETER)
    private Set<String> users;

    @Parameter(description = "Group names to filter for.")
    @QueryParam("groups")
    private Set<String> groups;

    @Parameter(description = "Commit messages to filter for.")
    @QueryParam("commit-messages")
    private Set<String> commitMessages;

    /** The revisions, which should not appear in the result. */
    private Set<String> filteredRevisions;
    /**
     * Consulted only when the commit attribute is HAS_FINDINGS_CHURN.
     */
    private FindingChurnCountIndex findingChurnCountIndex;
    /** The {@link #users} resolved to their full names. */
    private Set<String> resolvedUsers;

    /** Whether to filter the log entries according to data privacy settings. */
    private boolean doFilterByDataPrivacySettings = false;

    /** The global storage system. */
    private GlobalStorageSystem storageSystem;

    /** The service permissions. */
    private ServicePermissions permissions;

    /** The user requesting the repository log. */
    private User user;

    /** Lookup from alias names to their resolved names. */
    private UserAliasLookup userAliasLookup;

    /** A cache for all users. */
    private LoadingCache<String, Boolean> userCache;

    /** A cache for all groups. */
    private LoadingCache<String, Boolean> groupCache;

    /** Create empty filter. */
    public RepositoryLogFilter() {
    }

    /**
     * Creates a filter which only filters on finding churn and alerts. I.e. users, commitMessages, etc are not
     * filtered.
     */
    public RepositoryLogFilter(FindingChurnCountIndex findingChurnCountIndex, CommitAlertIndex commitAlertsIndex,
            UserAliasLookup userAliasLookup) {
        // Empty revision, user and group sets make the revision and author steps remove nothing,
        // so only type, branch, privacy and attribute filtering remain.
        this(CollectionUtils.emptySet(), findingChurnCountIndex, commitAlertsIndex, CollectionUtils.emptySet(),
                userAliasLookup, CollectionUtils.emptySet());
    }

    /**
     * Creates a filter which only filters on finding churn and alerts and allows filtering for commit types. I.e.
     * users, commitMessages, etc are not filtered.
     */
    public RepositoryLogFilter(FindingChurnCountIndex findingChurnCountIndex, CommitAlertIndex commitAlertsIndex,
            UserAliasLookup userAliasLookup, Set<ECommitType> commitTypes) {
        this(CollectionUtils.emptySet(), findingChurnCountIndex, commitAlertsIndex, CollectionUtils.emptySet(),
                userAliasLookup, CollectionUtils.emptySet());
        // Replaces the empty set assigned by the delegated constructor.
        this.commitTypes = commitTypes;
    }

    /**
     * @param filteredRevisions           The revisions, which should not appear in the result.
     * @param users                       List of user names.
     * @param groups                      List of group names.
     * @param findingChurnCountIndex      The index for finding churn happened in commit.
     * @param userAliasLookup             Lookup from alias names to their resolved names.
     */
    RepositoryLogFilter(Set<String> filteredRevisions, FindingChurnCountIndex findingChurnCountIndex,
            CommitAlertIndex commitAlertIndex, Set<String> users, UserAliasLookup userAliasLookup,
            Set<String> groups) {
        this.filteredRevisions = filteredRevisions;
        this.findingChurnCountIndex = findingChurnCountIndex;
        this.commitAlertIndex = commitAlertIndex;
        this.userAliasLookup = userAliasLookup;
        // Aliases are resolved once here so each log entry needs only a set lookup against full
        // names.
        this.resolvedUsers = CollectionUtils.mapToSet(users, userAliasLookup::resolveAliasToFullName);
        this.commitTypes = new HashSet<>();
        this.groups = groups;
        this.users = users;

        // Memoizes per user name whether it contains any user filter, ignoring case. For example,
        // filter "ann" matches "Joanna". The loader always yields a boolean, never null.
        this.userCache = CacheBuilder.newBuilder().build(new CacheLoader<String, Boolean>() {
            @Override
            public @NonNull Boolean load(@NonNull String key) throws Exception {
                // Guava cache doesn't allow null values (for very good reasons)
                return users.stream().anyMatch(userFilter -> StringUtils.containsIgnoreCase(key, userFilter));
            }
        });

        // Same memoization for group ids against the group filters.
        this.groupCache = CacheBuilder.newBuilder().build(new CacheLoader<String, Boolean>() {
            @Override
            public @NonNull Boolean load(@NonNull String key) throws Exception {
                // Guava cache doesn't allow null values (for very good reasons)
                return groups.stream().anyMatch(groupFilter -> StringUtils.containsIgnoreCase(key, groupFilter));
            }
        });
    }

    /**
     * @param findingChurnCountIndex
     *            The index for finding churn happened in commit.
     * @param userAliasLookup
     *            Lookup from alias names to their resolved names.
     */
    public void setFilteringOptions(FindingChurnCountIndex findingChurnCountIndex, CommitAlertIndex commitAlertsIndex,
            UserAliasLookup userAliasLookup) {
        // No revision is excluded, and the users, groups and commit types from the query are kept.
        setFilteringOptions(CollectionUtils.emptySet(), findingChurnCountIndex, commitAlertsIndex, userAliasLookup, "");
    }

    /**
     * @param projectStorageSystem
     *            The storage system of the project the log entires are in. Used for obtaining the filters.
     */
    public void setFilteringOptions(ProjectStorageSystem projectStorageSystem, GlobalStorageSystem globalStorageSystem)
            throws StorageException {
        // Both indexes are opened for the project, so later churn and alert lookups read this
        // project's data.
        CommitAlertIndex commitAlertsIndex = projectStorageSystem.openProjectIndex(CommitAlertIndex.class, null);
        FindingChurnCountIndex findingChurnCountIndex =
                projectStorageSystem.openProjectIndex(FindingChurnCountIndex.class, null);
        UserAliasLookup userAliasLookup = UserAliasLookup.createInstance(globalStorageSystem);
        setFilteringOptions(findingChurnCountIndex, commitAlertsIndex, userAliasLookup);
    }

    /**
     * @param filteredRevisions
     *            The revisions, which should not appear in the result.
     * @param findingChurnCountIndex
     *            The index for finding churn happened in commit.
     * @param userAliasLookup
     *            Lookup from alias names to their resolved names.
     * @param filteringBranchName
     *            The branch to filter commits for. Other filters might override the provided filteringBranchName when
     *            filtering commits.
     */
    public void setFilteringOptions(Set<String> filteredRevisions, FindingChurnCountIndex findingChurnCountIndex,
            CommitAlertIndex commitAlertsIndex, UserAliasLookup userAliasLookup, String filteringBranchName) {
        this.filteredRevisions = filteredRevisions;
        this.findingChurnCountIndex = findingChurnCountIndex;
        this.commitAlertIndex = commitAlertsIndex;
        this.userAliasLookup = userAliasLookup;
        this.filteringBranchName = filteringBranchName;
        // Recomputed because the alias lookup may differ from the one used at construction.
        this.resolvedUsers = CollectionUtils.mapToSet(users, userAliasLookup::resolveAliasToFullName);

        // An empty type set would make removeCommitsFromUnmatchedTypes drop every non-null entry,
        // so an empty set is widened to all types.
        if (commitTypes.isEmpty()) {
            commitTypes.addAll(CollectionUtils.asHashSet(ECommitType.values()));
        }

        // Caches are rebuilt here so answers memoized against earlier filter settings are not
        // reused.
        this.userCache = CacheBuilder.newBuilder().build(new CacheLoader<String, Boolean>() {
            @Override
            public @NonNull Boolean load(@NonNull String key) throws Exception {
                // Guava cache doesn't allow null values (for very good reasons)
                return users.stream().anyMatch(userFilter -> StringUtils.containsIgnoreCase(key, userFilter));
            }
        });

        this.groupCache = CacheBuilder.newBuilder().build(new CacheLoader<String, Boolean>() {
            @Override
            public @NonNull Boolean load(@NonNull String key) throws Exception {
                // Guava cache doesn't allow null values (for very good reasons)
                return groups.stream().anyMatch(groupFilter -> StringUtils.containsIgnoreCase(key, groupFilter));
            }
        });
    }

    /**
     * @param filterByDataPrivacySettings
     *            Whether to filter the log entries according to data privacy.
     * @param storageSystem
     *            The global storage system.
     * @param permissions
     *            The service permissions.
     * @param user
     *            The user requesting the repository log.
     */
    public void setPrivacyRelatedFilteringInfo(boolean filterByDataPrivacySettings, GlobalStorageSystem storageSystem,
            ServicePermissions permissions, User user) {
        this.doFilterByDataPrivacySettings = filterByDataPrivacySettings;
        this.storageSystem = storageSystem;
        this.permissions = permissions;
        this.user = user;
    }

    /** Filters the given input list of {@link IRepositoryLogEntry}s according to the filter settings. */
    public <T extends IRepositoryLogEntry> List<T> filter(List<T> logEntries) throws StorageException {
        List<T> relevantEntries = getRelevantLogEntries(logEntries);

        // A filter built in code has no query default, so a null attribute is treated like
        // IS_ANY_COMMIT.
        if (commitAttribute == null) {
            return relevantEntries;
        }

        switch (commitAttribute) {
        case IS_ANY_COMMIT:
            return relevantEntries;
        case HAS_FINDINGS_CHURN:
            return getCommitsWithFindingsChurn(relevantEntries);
        case HAS_ALERTS:
            return getCommitsWithAlerts(relevantEntries);
        }

        // Reached only if a new commit attribute is added without a case above.
        CCSMAssert.fail("Unknown commit attribute: " + commitAttribute);

        return null;
    }

    /**
     * Applies the filters that need only the entry itself; later steps remove in place, so the
     * list returned here must be mutable. The privacy filter runs last and may return a different
     * list.
     */
    private <T extends IRepositoryLogEntry> List<T> getRelevantLogEntries(List<T> logEntries) throws StorageException {
        List<T> result = CollectionUtils.filterNullEntries(logEntries);

        removeFilteredRevisions(result);
        removeLogEntriesOfUnmatchedAuthors(result);
        removeCommitsFromUnmatchedTypes(result);
        removeLogEntriesOfUnmatchedCommitMessages(result);
        excludeCommitsOfOtherBranches(result);
        return filterByDataPrivacySettings(result);
    }

    /** Check if given {@link IRepositoryLogEntry} passes the filtering. */
    boolean includeInResults(IRepositoryLogEntry entry) throws StorageException {
        // Runs the full filter, including any churn or alert index lookup, for a single entry, so
        // each call costs one index query.
        return filter(Collections.singletonList(entry)).size() == 1;
    }

    /** Removes filtered revisions from result. */
    private <T extends IRepositoryLogEntry> void removeFilteredRevisions(List<T> logEntries) {
        if (logEntries.isEmpty()) {
            return;
        }

        // Entries are matched by their timestamp as a decimal string, so the set must hold
        // timestamps in that form.
        logEntries.removeIf(logEntry -> filteredRevisions.contains(String.valueOf(logEntry.getCommit().getTimestamp())));
    }

    /** Removes all entries for commit messages that are not matched by this filter. */
    private <T extends IRepositoryLogEntry> void removeLogEntriesOfUnmatchedCommitMessages(List<T> logEntries) {
        if (commitMessages == null || commitMessages.isEmpty()) {
            return;
        }

        // An entry is removed if any filter string is missing from its message, so only messages
        // containing every filter string, ignoring case, remain.
        logEntries.removeIf(logEntry -> commitMessages.stream()
                .anyMatch(commitMessage -> !StringUtils.containsIgnoreCase(logEntry.getMessage(), commitMessage)));
    }

    /** Removes all entries for authors that are not matched by this filter. */
    private <T extends IRepositoryLogEntry> void removeLogEntriesOfUnmatchedAuthors(List<T> logEntries) {
        // With neither users nor groups given, all authors pass.
        if (this.users.isEmpty() && this.groups.isEmpty()) {
            return;
        }

        // An entry is kept if any check matches, in this order: a group of the resolved user, the
        // resolved user name, the author's full name among the resolved filter users, then the raw
        // author string.
        logEntries.removeIf(logEntry -> {
            String author = logEntry.getAuthor();
            User user = userAliasLookup.resolveUserAndSanitize(author);
            if (user != null) {
                Set<String> groups = user.getGroupIds();
                if (groups.stream().anyMatch(group -> groupCache.getUnchecked(group))) {
                    return false;
                }

                if (userCache.getUnchecked(user.getUsername())) {
                    return false;
                }
            }

            if (this.resolvedUsers.contains(userAliasLookup.resolveAliasToFullName(author))) {
                return false;
            }

            // Falls back to substring matching on the raw author, which also covers authors that
            // resolve to no user.
            return !userCache.getUnchecked(author);
        });
    }

    private <T extends IRepositoryLogEntry> List<T> filterByDataPrivacySettings(List<T> logEntries)
            throws StorageException {
        // The privacy filter is skipped for an empty list, so no storage access happens then.
        if (this.doFilterByDataPrivacySettings && !logEntries.isEmpty()) {
            return RepositoryLogFileUtils.applyDataPrivacyFilterToLog(logEntries, storageSystem, permissions, user,
                    userAliasLookup);
        }
        return logEntries;
    }

    /** Filters for commits which have finding churn. */
    private <T extends IRepositoryLogEntry> List<T> getCommitsWithFindingsChurn(List<T> logEntries)
            throws StorageException {
        List<T> result = new ArrayList<>();
        // Relies on the index returning one entry per commit at the same position, with null where
        // no churn is stored.
        List<CommitDescriptor> commits = CollectionUtils.map(logEntries, IRepositoryLogEntry::getCommit);
        List<FindingChurnCount> findingChurnCounts = findingChurnCountIndex.getEntries(commits);
        for (int i = 0; i < logEntries.size(); ++i) {
            FindingChurnCount findingChurnCount = findingChurnCounts.get(i);
            if (findingChurnCount != null && findingChurnCount.hasFindingsChurn()) {
                result.add(logEntries.get(i));
            }
        }
        return result;
    }

    /** Filters for commits which have alerts. */
    private <T extends IRepositoryLogEntry> List<T> getCommitsWithAlerts(List<T> logEntries) throws StorageException {
        List<T> result = new ArrayList<>();
        List<CommitDescriptor> commits = CollectionUtils.map(logEntries, IRepositoryLogEntry::getCommit);
        // Same positional pairing as the churn lookup; a missing entry or zero alerts excludes the
        // commit.
        List<CommitAlerts> commitAlerts = commitAlertIndex.getEntries(commits);
        for (int i = 0; i < logEntries.size(); ++i) {
            if (commitAlerts.get(i) != null && commitAlerts.get(i).getAlertCount() > 0) {
                result.add(logEntries.get(i));
            }
        }
        return result;
    }
}
