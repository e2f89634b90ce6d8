package org.solmerio.engine.index.dependencies.type;

import java.util.Arrays;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ConvenientStore;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.TwoDimHashMap;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Index that maps pairs of Strings to a boolean value. The two strings are combined into a single key and the boolean
 * is stored as a single byte.
 */
@Index(name = "pattern-matching-cache", options = EStorageOption.COMPRESSED, valueClasses = String.class)
public class PatternMatchingCacheIndex implements IGlobalIndex {

	/** Separator used to combine the two strings for key */
	private static final String KEY_SEPARATOR = "#!#";

	/** This array is used as a byte-wise representation for boolean false */
	private static final byte[] FALSE = { 0 };

	/** This array is used as a byte-wise representation for boolean true */
	private static final byte[] TRUE = { 1 };

	/**
	 * The Store
	 */
	private final ConvenientStore store;

	/** Constructor */
	public PatternMatchingCacheIndex(IStore store) {
		this.store = new ConvenientStore(store);
	}

	/** Returns a map containing all entries in the store */
	public TwoDimHashMap<String, String, Boolean> getAllEntries() throws StorageException {
		TwoDimHashMap<String, String, Boolean> entries = new TwoDimHashMap<>();

		// An empty prefix lists every entry in the store.
		PairList<byte[], byte[]> storeEntries = store.getEntriesStartingWith("");
		for (int i = 0; i < storeEntries.size(); i++) {
			String key = StringUtils.bytesToString(storeEntries.getFirst(i));
			Boolean matchResult = convertValue(storeEntries.getSecond(i));
			// Keys are written by makeKey, so "foo#!#a*" splits back into "foo" and "a*". The
			// separator contains no regex metacharacters, so split treats it literally.
			String[] keySplit = key.split(KEY_SEPARATOR);
			entries.putValue(keySplit[0], keySplit[1], matchResult);
		}

		return entries;
	}

	/** Converts the byte[]-representation of a value to its boolean representation */
	private Boolean convertValue(byte[] value) {
		// Every stored value is exactly one byte. Any other length fails the assertion.
		CCSMAssert.isTrue(value.length == 1, "Unexpected value format " + Arrays.toString(value));
		// Any byte other than 1 reads as false.
		return value[0] == TRUE[0];
	}

	/**
	 * Adds new entries to the index.
	 * 
	 * @param entries
	 *            a map containing pairs of strings
	 * @throws StorageException
	 */
	public void addEntries(TwoDimHashMap<String, String, Boolean> entries) throws StorageException {
		PairList<String, byte[]> keysValues = new PairList<>();

		for (String string : entries.getFirstKeys()) {
			// An empty string is rejected, while an empty pattern is skipped. A key ending in the
			// separator would split into a single part when read back.
			CCSMAssert.isFalse(string.isEmpty(), "Matching string must not be empty");
			for (String pattern : entries.getSecondKeys(string)) {
				if (pattern.isEmpty()) {
					continue;
				}
				String key = makeKey(string, pattern);
				Boolean match = entries.getValue(string, pattern);
				keysValues.add(key, match ? TRUE : FALSE);
			}
		}

		// All entries are written in one call after the loops finish.
		store.putWithStrings(keysValues);
	}

	/** Combines the two strings as a key */
	private static String makeKey(String string, String pattern) {
		return string + KEY_SEPARATOR + pattern;
	}

}
