package org.solmerio.engine.service.repository;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.option.DataPrivacyOption;
import org.solmerio.engine.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.shared.EElementHistoryChangeType;
import org.solmerio.engine.index.shared.ElementHistoryEntry;
import org.solmerio.engine.index.shared.IRepositoryLogEntry;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.index.shared.RepositoryLogFileHistoryEntry;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Utilities for the files changed in commits (repository log file entries). */
public class RepositoryLogFileUtils {

	private RepositoryLogFileUtils() {
		// utility class
	}

	/**
	 * Adds to each entry how the file changed in the entry's commit, read from the history index (which must be read
	 * at that commit). A file whose history does not stem from that commit counts as deleted or edited, as the entry
	 * says.
	 */
	public static List<RepositoryLogFileHistoryEntry> augmentWithHistoryInformation(
			List<RepositoryLogFileEntry> entries, ElementHistoryIndex historyIndex) throws StorageException {
		List<ElementHistoryEntry> historyEntries = historyIndex
				.getHistoryEntries(CollectionUtils.map(entries, RepositoryLogFileEntry::getUniformPath));
		List<RepositoryLogFileHistoryEntry> result = new ArrayList<>();
		for (int i = 0; i < entries.size(); i++) {
			RepositoryLogFileEntry entry = entries.get(i);
			ElementHistoryEntry history = historyEntries.get(i);
			if (history == null || !history.getCommit().equals(entry.getCommit())) {
				EElementHistoryChangeType changeType = entry.isDeleted() ? EElementHistoryChangeType.DELETE
						: EElementHistoryChangeType.EDIT;
				history = new ElementHistoryEntry(changeType, entry.getCommit());
			}
			result.add(new RepositoryLogFileHistoryEntry(entry.getUniformPath(), history));
		}
		return result;
	}

	/**
	 * Applies the data privacy option: if the log of developers is limited to their own commits and the user may not
	 * view the data of all users in the project, only the entries authored by the user remain.
	 */
	public static <T extends IRepositoryLogEntry> List<T> applyDataPrivacyFilterToLog(List<T> logEntries,
			GlobalStorageSystem globalStorageSystem, ServicePermissions permissions, User user,
			UserAliasLookup userAliasLookup) throws StorageException {
		DataPrivacyOption option = DataPrivacyOption.getDataPrivacyOption(globalStorageSystem);
		if (option == null || !option.limitDevelopersLogToOwnCommits
				|| permissions.userHasProjectPermission(EProjectPermission.VIEW_ALL_USER_DATA)) {
			return logEntries;
		}
		return CollectionUtils.filter(logEntries, entry -> {
			User author = userAliasLookup.resolveUserAndSanitize(entry.getAuthor());
			return author != null && author.getUsername().equals(user.getUsername());
		});
	}
}
