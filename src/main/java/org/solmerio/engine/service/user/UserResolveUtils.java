package org.solmerio.engine.service.user;

import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.RepositoryLogEntryAggregate;
import org.solmerio.engine.service.shared.data.UserResolvedRepositoryLogEntry;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Utility class for resolving commit authors after they get sanitized.
 */
public class UserResolveUtils {

	/**
	 * Sanitizes the author in the given log entries
	 */
	public static List<UserResolvedRepositoryLogEntry> resolveRepositoryLogEntryUsers(
			List<? extends RepositoryLogEntry> entries, UserAliasLookup userAliasLookup) {
		// Null entries are dropped rather than mapped. The remaining entries keep their order, and
		// each author is resolved separately.
		return CollectionUtils.filterAndMap(entries, Objects::nonNull,
				entry -> new UserResolvedRepositoryLogEntry(
						entry,
						userAliasLookup.resolveUserAndSanitize(entry.getAuthor())));
	}

	/**
	 * For each log entry in the log entry aggregates, a separate entry is shown in the resulting list.
	 */
	public static List<UserResolvedRepositoryLogEntry> resolveRepositoryLogEntryAggregatesAsSeparateEntries(
			List<RepositoryLogEntryAggregate> entries, UserAliasLookup userAliasLookup) {
		// Flattens the aggregates, so an aggregate holding three entries yields three results.
		return resolveRepositoryLogEntryUsers(
				entries.stream()
						.map(RepositoryLogEntryAggregate::getAllEntries)
						.flatMap(Collection::stream)
						.toList(),
				userAliasLookup);
	}

	/**
	 * The log entries are aggregated to show only one aggregated entry per commit.
	 */
	public static List<UserResolvedRepositoryLogEntry> resolveRepositoryLogEntryAggregatesAsAggregatedEntries(
			List<RepositoryLogEntryAggregate> entries, UserAliasLookup userAliasLookup) {
		// Yields exactly one result per aggregate, however many entries it holds.
		return resolveRepositoryLogEntryUsers(
				CollectionUtils.map(entries, RepositoryLogEntryAggregate::toAggregateLogEntryWithMultipleRepositories),
				userAliasLookup);
	}

}
