package com.melnevo.index.repository.git.github;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.StringIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * The installations of the GitHub apps, as reported by the app's web hook: per GitHub server and organization or
 * user (key <code>server|account</code>) the installation id and the app id (value <code>installationId:appId</code>).
 */
@Index(name = GitHubInstallationIndex.INDEX_NAME)
public class GitHubInstallationIndex extends StringIndex implements IGlobalIndex {

	/** Name of the index. */
	public static final String INDEX_NAME = "github-installations";

	/** Separates server and account in the key. */
	private static final String KEY_SEPARATOR = "|";

	/** Constructor. */
	public GitHubInstallationIndex(IStore store) {
		super(store);
	}

	/** Records the installation of an app for the organization or user on the GitHub server. */
	public void addInstallation(String gitHubServerUrl, String organizationOrUser, long installationId, long appId)
			throws StorageException {
		setValue(createKey(gitHubServerUrl, organizationOrUser), installationId + ":" + appId);
	}

	/** Removes the installation for the organization or user on the GitHub server. */
	public void removeInstallation(String gitHubServerUrl, String organizationOrUser) throws StorageException {
		removeValue(createKey(gitHubServerUrl, organizationOrUser));
	}

	/** Returns the installation id for the organization or user on the server, or null. */
	public @Nullable Long getInstallationId(String gitHubServerUrl, String organizationOrUser)
			throws StorageException {
		String value = getValue(createKey(gitHubServerUrl, organizationOrUser));
		if (value == null) {
			return null;
		}
		return Long.parseLong(value.split(":")[0]);
	}

	/** Returns the installation ids of all organizations or users (on any server) with the given name. */
	public List<Long> getInstallationIdsForOrganizationOrUser(String organizationOrUser) throws StorageException {
		List<Long> result = new ArrayList<>();
		PairList<String, String> entries = getAllEntries();
		for (int i = 0; i < entries.size(); i++) {
			if (getAccount(entries.getFirst(i)).equalsIgnoreCase(organizationOrUser)) {
				result.add(Long.parseLong(entries.getSecond(i).split(":")[0]));
			}
		}
		return result;
	}

	/** Returns the ids of all installations of the app. */
	public List<Long> getInstallationIdsForAppId(long appId) throws StorageException {
		List<Long> result = new ArrayList<>();
		for (String value : getAllEntries().getSecondList()) {
			String[] parts = value.split(":");
			if (Long.parseLong(parts[1]) == appId) {
				result.add(Long.parseLong(parts[0]));
			}
		}
		return result;
	}

	/** Returns the names of all organizations and users with an installation, sorted. */
	public List<String> listInstalledOrganizationsOrUsers() throws StorageException {
		TreeSet<String> result = new TreeSet<>();
		for (String key : getAllKeys()) {
			result.add(getAccount(key));
		}
		return new ArrayList<>(result);
	}

	private static String createKey(String gitHubServerUrl, String organizationOrUser) {
		return gitHubServerUrl + KEY_SEPARATOR + organizationOrUser.toLowerCase();
	}

	private static String getAccount(String key) {
		return key.substring(key.lastIndexOf(KEY_SEPARATOR) + 1);
	}
}
