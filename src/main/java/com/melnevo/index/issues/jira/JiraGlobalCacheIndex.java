package com.melnevo.index.issues.jira;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Global cache of issues fetched from Jira servers. It holds the {@link JiraConnectionConfiguration}s under
 * "configuration/&lt;id&gt;" and the cached issues of a configuration under "issue/&lt;id&gt;/&lt;issue id&gt;".
 */
@Index(name = JiraGlobalCacheIndex.INDEX_NAME)
public class JiraGlobalCacheIndex extends IndexBase implements IGlobalIndex {

	/** Name of the index. */
	public static final String INDEX_NAME = "jira-global-cache";

	/** Key prefix of the configurations. */
	private static final String CONFIGURATION_PREFIX = "configuration/";

	/** Key prefix of the cached issues. */
	private static final String ISSUE_PREFIX = "issue/";

	/** Constructor. */
	public JiraGlobalCacheIndex(IStore store) {
		super(store);
	}

	/** Returns all configurations in the cache. */
	public List<JiraConnectionConfiguration> getAllConfigurations() throws StorageException {
		List<byte[]> values = new ArrayList<>();
		store.scan(StringUtils.stringToBytes(CONFIGURATION_PREFIX), (key, value) -> {
			synchronized (values) {
				values.add(value);
			}
		});
		return StorageUtils.deserializeValues(values);
	}

	/**
	 * Returns the ID of the configuration of the given server and user, storing a new one (with the next free ID) if
	 * there is none yet.
	 */
	public int getOrCreateConfigurationId(String serverUrl, String username, String password)
			throws StorageException {
		int[] id = new int[1];
		store.performWithLock(() -> {
			for (JiraConnectionConfiguration configuration : getAllConfigurations()) {
				if (configuration.getServerUrl().equals(serverUrl) && configuration.getUsername().equals(username)) {
					id[0] = configuration.getId();
					return;
				}
				id[0] = Math.max(id[0], configuration.getId() + 1);
			}
			store.put(StringUtils.stringToBytes(CONFIGURATION_PREFIX + id[0]),
					StorageUtils.serialize(new JiraConnectionConfiguration(id[0], serverUrl, username, password)));
		});
		return id[0];
	}

	/** Stores the issue with the given ID, as the server described it, in the cache of the configuration. */
	public void storeIssue(int configurationId, String issueId, String issue) throws StorageException {
		store.put(StringUtils.stringToBytes(getIssuePrefix(configurationId) + issueId), StringUtils.stringToBytes(issue));
	}

	/** Returns the IDs of the issues cached for the configuration. */
	public List<String> getAllStoredIssueIds(int configurationId) throws StorageException {
		String prefix = getIssuePrefix(configurationId);
		List<String> issueIds = new ArrayList<>();
		store.scanKeys(StringUtils.stringToBytes(prefix), (key, value) -> {
			synchronized (issueIds) {
				issueIds.add(StringUtils.bytesToString(key).substring(prefix.length()));
			}
		});
		return issueIds;
	}

	/** Removes the configuration and its cached issues. */
	public void clearForConfigurationId(int configurationId) throws StorageException {
		store.remove(StringUtils.stringToBytes(CONFIGURATION_PREFIX + configurationId));
		store.removeByPrefix(StringUtils.stringToBytes(getIssuePrefix(configurationId)));
	}

	private static String getIssuePrefix(int configurationId) {
		return ISSUE_PREFIX + configurationId + "/";
	}
}
