package org.solmerio.engine.index.repository.base;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.KeysOnlyIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This index stores for each repository the corresponding triggers.
 */
@Index(name = RepositoryToTriggerMappingIndex.INDEX_NAME, options = EStorageOption.NO_ROLLBACK)
public class RepositoryToTriggerMappingIndex extends KeysOnlyIndex implements IProjectIndex {

	/**
	 * Name of this index.
	 */
	public static final String INDEX_NAME = "repository-to-trigger-mapping";

	/**
	 * Separator between URL and trigger name
	 */
	private static final String SEPARATOR = "#-#";

	/** Constructor. */
	public RepositoryToTriggerMappingIndex(IStore store) {
		super(store);
	}

	/**
	 * Store a URL and trigger combination.
	 * 
	 * @param url
	 *            the repository URL.
	 * @param triggerName
	 *            the trigger alias, must NOT be null.
	 * @throws StorageException
	 *             if the underlying store throws.
	 */
	public void insertMapping(String url, String triggerName) throws StorageException {
		// The assertion rejects null before any key is written.
		CCSMAssert.isNotNull(triggerName, "The trigger name we map for a repository must never be null.");
		super.storeKey(constructKey(url, triggerName));
	}

	/**
	 * Remove a URL and a trigger combination.
	 * 
	 * @param url
	 *            the repository URL.
	 * @param triggerName
	 *            the trigger alias
	 * @throws StorageException
	 *             if the underlying store throws.
	 */
	public void removeMapping(String url, String triggerName) throws StorageException {
		store.removeWithString(constructKey(url, triggerName));
	}

	/**
	 * Get the trigger names mapped to a URL.
	 * 
	 * @param url
	 *            The repository URL.
	 * @return list of trigger names for the URL.
	 * @throws StorageException
	 *             if the underlying storage throws.
	 */
	public List<String> getTriggerNamesForURL(final String url) throws StorageException {

		final List<String> result = new ArrayList<>();

		// we want to scan for the canonicalized repository URL + the separator
		String query = canonicalizeUrlOrRepositoryName(url) + SEPARATOR;

		store.scanKeys(query, new IKeyValueCallback() {
			@Override
			public synchronized void callback(byte[] key, byte[] value) {
				// The split limit of 2 keeps a trigger name that contains "#-#" in one piece. The
				// separator has no regex metacharacters, so it is matched literally.
				String[] parts = StringUtils.bytesToString(key).split(SEPARATOR, 2);
				result.add(parts[1]);
			}
		});

		return result;
	}

	/**
	 * Get the triggers per repository. Since a trigger can occur multiple times,
	 * one time per repository it is associated to, a pair list is used instead of
	 * a regular map.
	 * 
	 * @return a pair list with URLs as first and triggers as second entries.
	 * @throws StorageException
	 *             if the underlying store throws.
	 */
	public PairList<String, String> getAllMappings() throws StorageException {
		final PairList<String, String> results = new PairList<>();
		// The empty prefix matches every key, so all mappings of this index are returned.
		store.scanKeys("", new IKeyValueCallback() {
			@Override
			public synchronized void callback(byte[] key, byte[] value) {
				// The part before the first separator is the canonical URL, not the URL as given
				// to insertMapping.
				String[] parts = StringUtils.bytesToString(key).split(SEPARATOR, 2);
				results.add(parts[0], parts[1]);
			}
		});
		return results;
	}

	/**
	 * Construct a mapping key for the given URL and the trigger name.
	 */
	private static String constructKey(String url, String triggerName) {
		// Both scans expect keys that start with the canonical URL followed by the separator, then
		// the trigger name.
		return StringUtils.surroundWith(SEPARATOR, canonicalizeUrlOrRepositoryName(url), triggerName);
	}

	/**
	 * URLs or repository connection identifiers are canonicalized by removing
	 * {@code protocol://} from the URL, replacing backslashes with slashes and
	 * removing the trailing slash. This translates {@code file:///absolute} to
	 * {@code /absolute} and {@code /url/} to {@code /url} and
	 * {@code url.subdomain.tld/repo/path/} to {@code url.subdomain.tld/repo/path}.
	 */
	private static String canonicalizeUrlOrRepositoryName(String url) {
		String protocolIndicator = "://";
		int protocolIndex = url.indexOf(protocolIndicator);
		if (protocolIndex >= 0) {
			url = url.substring(protocolIndex + protocolIndicator.length());
		}
		// Backslashes are replaced before the strip, so a trailing backslash is also removed:
		// "C:\repo\" becomes "C:/repo".
		return StringUtils.stripSuffix(url.replace("\\", "/"), "/");
	}
}
