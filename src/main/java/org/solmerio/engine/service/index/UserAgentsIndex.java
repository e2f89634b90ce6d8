package org.solmerio.engine.service.index;

import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.LongIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.TwoDimHashMap;
import org.solmerio.lib.commons.string.StringUtils;

import ua_parser.Parser;
import ua_parser.UserAgent;

/**
 * Tracks the user agents which send requests to the Melnevo service.
 */
@Index(name = UserAgentsIndex.INDEX_NAME, options = {EStorageOption.BACKUP})
public class UserAgentsIndex extends LongIndex implements IGlobalIndex {

	private static final Logger LOGGER = LogManager.getLogger();

	// 90 days in milliseconds (90 * 24 * 60 * 60 * 1000 = 7,776,000,000). An entry whose stored
	// timestamp is older than this is removed by wipeExpiredData.
	private static final long DATA_EXPIRATION_PERIOD = Duration.ofDays(90).toMillis();

	// Joins user, product and version into one key. Each component has this sequence replaced by
	// "_", so splitting on it recovers two parts for tool keys and three for browser keys.
	private static final String KEY_SEPARATOR = "#!#";

	private static final String MELNEVO_USER_AGENT_IDENTIFIER = "com.melnevo.";

	// Group 1 is the identifier up to the first "/" followed by digits, and group 2 is the first
	// run of digits. For example, "com.melnevo.x/7.3" gives "com.melnevo.x" and "7".
	private static final Pattern MELNEVO_AGENT_PATTERN = Pattern
			.compile("(com\\.teamscale\\..*?)/\\s*(\\d+)");

	/** Name of the index. */
	/* package */ static final String INDEX_NAME = "user-agents";

	/** The {@link Parser} used to parse all user agent strings. */
	private final Parser userAgentParser;

	public UserAgentsIndex(IStore store) {
		super(store);
		userAgentParser = new Parser();
	}

	/** Updates the stored user agent data for the given users. */
	public void updateUserAgents(TwoDimHashMap<String, String, Long> userAgents) throws StorageException {
		PairList<String, Long> values = new PairList<>();
		for (String user : userAgents.getFirstKeys()) {
			for (String userAgent : userAgents.getSecondKeys(user)) {
				// Empty user agents are logged and skipped. The remaining pairs are still stored.
				if (StringUtils.isEmpty(userAgent)) {
					LOGGER.error("Had an empty user agent in the input, which is not permitted!");
					continue;
				}
				values.add(createUserAgentKey(user, userAgent), userAgents.getValue(user, userAgent));
			}
		}

		setValues(values);
	}

	/**
	 * Creates the key for the given user agent. Melnevo tools keep their full user agent string,
	 * for browsers only the family and the major version are kept.
	 */
	private String createUserAgentKey(String user, String userAgentString) {
		// Tool keys have two parts and browser keys have three. wipeExpiredData and
		// getUserAgentFrequency tell the two kinds apart by this part count alone.
		if (userAgentString.startsWith(MELNEVO_USER_AGENT_IDENTIFIER)) {
			return createKey(user, userAgentString);
		}

		UserAgent userAgent = userAgentParser.parse(userAgentString).userAgent;
		String majorVersion = userAgent.major;
		// The parse only validates; the version stays a string. Falling back to "0" keeps the
		// third key part parseable, which wipeExpiredData relies on. A null version also lands
		// here, because Integer.parseInt throws NumberFormatException for null.
		try {
			Integer.parseInt(majorVersion);
		} catch (NumberFormatException e) {
			majorVersion = "0";
			// Upon a malformed User-Agent string, the version may be 'null' instead of a number
			LOGGER.error("Invalid version number '" + userAgent.major
					+ "' returned from user agent parser for user agent string: " + userAgentString);
		}

		String userAgentFamily = userAgent.family;
		if (StringUtils.isEmpty(userAgentFamily)) {
			// Upon malformed user agent strings, the family may be empty
			userAgentFamily = "unknown";
			LOGGER.error("Invalid user agent family '" + userAgent.family
					+ "' returned from user agent parser for user agent string: " + userAgentString);
		}

		return createKey(user, userAgentFamily, majorVersion);
	}

	private static String createKey(String user, String product) {
 		return user.replace(KEY_SEPARATOR, "_") + KEY_SEPARATOR +
				product.replace(KEY_SEPARATOR, "_");
	}

	private static String createKey(String user, String product, String majorVersion) {
 		return user.replace(KEY_SEPARATOR, "_") + KEY_SEPARATOR +
				product.replace(KEY_SEPARATOR, "_") + KEY_SEPARATOR +
				majorVersion.replace(KEY_SEPARATOR, "_");
	}

	/**
	 * Removes malformed keys, outdated product versions and all user-agents that are older than the
	 * {@link #DATA_EXPIRATION_PERIOD}.
	 */
	public void wipeExpiredData() throws StorageException {
		Set<String> keysToDelete = new HashSet<>();

		PairList<String, Long> allEntries = getAllEntries();
		TwoDimHashMap<String, String, Integer> latestProductVersion = new TwoDimHashMap<>();
		TwoDimHashMap<String, String, HashMap<Integer, Set<String>>> equivalentMelnevoUserMap = new TwoDimHashMap<>();
		// The latest-version maps are built in entry order. An older version is deleted whenever
		// the newer one for the same user and product turns up, whether earlier or later in the
		// list.
		for (int i = 0; i < allEntries.size(); i++) {
			String key = allEntries.getFirst(i);
			// The limit of 3 matches the longest key written by createKey.
			String[] parts = key.split(KEY_SEPARATOR,3);

			// Malformed data set
			// Just delete the dataset instead of throwing an exception
			if (parts.length < 2) {
				LOGGER.error("Encountered invalid key: " + key + ". This is a sign of a malformed key. Please create a bug ticket.");
				keysToDelete.add(key);
			} else if (parts.length == 2) {
				// Melnevo tool
				String user = parts[0];
				String userAgent = parts[1];
				if (userAgent.startsWith(MELNEVO_USER_AGENT_IDENTIFIER)) {
					handleMelnevoPlugins(keysToDelete, latestProductVersion, equivalentMelnevoUserMap, user, userAgent);
				} else {
					LOGGER.error(
							"Encountered invalid key: " + key + ". This is a sign of a malformed key. Please create a bug ticket.");
					keysToDelete.add(key);
				}
			} else if (parts.length == 3) {
				String user = parts[0];
				String userAgent = parts[1];

				// This should never cause an exception, because the user agent version number gets parsed by us
				Integer majorVersion = Integer.parseInt(parts[2]);

				handleBrowser(keysToDelete, latestProductVersion, majorVersion, user, userAgent);
			}

			// Regardless of the above checks, we delete anything older than the expiration period
			if ((System.currentTimeMillis() - allEntries.getSecond(i)) > DATA_EXPIRATION_PERIOD) {
				keysToDelete.add(key);
			}
		}

		// All deletions happen in one call, after the full scan.
		removeValues(keysToDelete);
	}

	private static void handleMelnevoPlugins(Set<String> keysToDelete,
			TwoDimHashMap<String, String, Integer> latestProductVersion,
			TwoDimHashMap<String, String, HashMap<Integer, Set<String>>> equivalentMelnevoUserMap, String user,
			String userAgent) {
		// If the pattern does not match, the whole string becomes the product and the version is
		// 0.
		String product = extractIdentifierFromPluginUserAgent(userAgent);
		Integer majorVersion = extractMajorVersionFromPluginUserAgent(userAgent);

		// Full agent strings are grouped by user, product and major version. For example,
		// "com.melnevo.x/7.1" and "com.melnevo.x/7.2" both sit under 7, and a later
		// "com.melnevo.x/8.0" deletes both.
		Set<String> equivalentUsers = equivalentMelnevoUserMap.computeIfAbsent(user, product, (k1, k2) -> new HashMap<>())
				.computeIfAbsent(majorVersion, v -> new HashSet<>());
		equivalentUsers.add(userAgent);

		// An equal major version deletes nothing, so several tool strings of one major version can
		// coexist. Browsers keep only one key per major version anyway.
		Integer latestVersion = latestProductVersion.getValue(user, product);
		if (latestVersion == null) {
			latestProductVersion.putValue(user, product, majorVersion);
		} else if (latestVersion < majorVersion) {

			latestProductVersion.putValue(user, product, majorVersion);
			HashMap<Integer, Set<String>> equivalentsMap = equivalentMelnevoUserMap.getValue(user, product);
			for (String userAgentString : equivalentsMap.get(latestVersion)) {
				// userAgentString came from a split key and contains no separator, so createKey
				// rebuilds the stored key exactly.
				keysToDelete.add(createKey(user, userAgentString));
			}
		} else if (latestVersion > majorVersion) {
			keysToDelete.add(createKey(user, userAgent));
		}
	}

	private static int extractMajorVersionFromPluginUserAgent(String userAgentString) {
		Matcher matcher = MELNEVO_AGENT_PATTERN.matcher(userAgentString);
		Optional<MatchResult> match = matcher.results().findFirst();
		if (match.isPresent()) {
			String majorVersion = match.get().group(2);
			try {
				// A digit run beyond int range throws here and also yields 0.
				return Integer.parseInt(majorVersion);
			} catch (NumberFormatException e) {
				LOGGER.error("Not able to parse the major version from the user agent: " + userAgentString);
				return 0;
			}
		} else {
			LOGGER.error("Not able to parse the major version from the user agent: " + userAgentString);
			return 0;
		}
	}

	private static String extractIdentifierFromPluginUserAgent(String userAgentString) {
		Matcher matcher = MELNEVO_AGENT_PATTERN.matcher(userAgentString);
		Optional<MatchResult> match = matcher.results().findFirst();
		if (match.isPresent()) {
			return match.get().group(1);
		} else {
			LOGGER.error("Not able to parse identifier from the user agent: " + userAgentString);
			return userAgentString;
		}
	}

	private static void handleBrowser(Set<String> keysToDelete,
			TwoDimHashMap<String, String, Integer> latestProductVersion, Integer majorVersion, String user, String browserFamily) {
		// Only the highest major version per user and browser family survives the scan.
		Integer latestVersion = latestProductVersion.getValue(user, browserFamily);
		if (latestVersion == null) {
			latestProductVersion.putValue(user, browserFamily, majorVersion);
		} else if (latestVersion < majorVersion) {
			latestProductVersion.putValue(user, browserFamily, majorVersion);
			keysToDelete.add(createKey(user, browserFamily, latestVersion.toString()));
		} else {
			keysToDelete.add(createKey(user, browserFamily, majorVersion.toString()));
		}
	}

	/** Get the frequency of each user-agent stored in this index. */
	public CounterSet<String> getUserAgentFrequency() throws StorageException {
		CounterSet<String> userAgentFrequency = new CounterSet<>();
		// Keys are counted, not the stored timestamps. Each user therefore adds at most one to
		// each tool string or browser family and version.
		for (String key : StorageUtils.listStringKeys(store)) {
			String[] parts = key.split(KEY_SEPARATOR, 3);

			// Malformed data set
			if (parts.length < 2) {
				LOGGER.error("Encountered invalid key: " + key);
			} else if (parts.length == 2) {
				userAgentFrequency.inc(parts[1]);
			} else {
				// For example, a browser key for family "Chrome" and version "120" is counted as
				// "Chrome 120".
				userAgentFrequency.inc(parts[1] + " " + parts[2]);
			}
		}

		return userAgentFrequency;
	}
}
