package com.melnevo.index.search;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/** Inverted index of the searchable words of a project: for each lower-case word its occurrences. */
@Index(name = InvertedCodeSearchIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK }, valueClasses = SearchToken.class)
public class InvertedCodeSearchIndex extends SerializationBasedValueIndex<ArrayList<SearchToken>>
		implements IProjectIndex {

	/** Name of the index. */
	public static final String INDEX_NAME = "inverted-code-search";

	/** Constructor. */
	public InvertedCodeSearchIndex(IStore store) {
		super(store);
	}

	/**
	 * Returns the occurrences of each of the given (lower-case) words, in the order of the words; a word without
	 * occurrences gets an empty list. The returned lists may be changed.
	 */
	public List<List<SearchToken>> getTokensByText(List<String> words) throws StorageException {
		List<List<SearchToken>> result = new ArrayList<>();
		for (ArrayList<SearchToken> tokens : getValues(words)) {
			result.add(tokens == null ? new ArrayList<>() : new ArrayList<>(tokens));
		}
		return result;
	}

	/**
	 * Returns the occurrences of the words starting with the given (lower-case) prefix, at most limit of them (all
	 * for a limit of zero or less).
	 */
	public List<SearchToken> getTokensByPrefix(String prefix, int limit) throws StorageException {
		List<SearchToken> result = new ArrayList<>();
		PairList<String, ArrayList<SearchToken>> entries = getEntriesStartingWith(prefix.toLowerCase(Locale.ROOT));
		for (int i = 0; i < entries.size(); i++) {
			for (SearchToken token : entries.getSecond(i)) {
				if (limit > 0 && result.size() >= limit) {
					return result;
				}
				result.add(token);
			}
		}
		return result;
	}
}
