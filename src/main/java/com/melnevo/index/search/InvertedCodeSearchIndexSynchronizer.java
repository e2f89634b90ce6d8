/*
 * Rebuilds, for one content delta, only the word entries that the delta touches. Occurrences are
 * collected per lower-case word from the changed elements. Then every stored entry is scanned: its
 * code occurrences from changed or deleted paths are dropped, and the new ones take their place.
 * Occurrences of other source kinds, and code from untouched paths, stay as they were.
 */
package com.melnevo.index.search;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.AnalysisStep;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.core.trigger.EAnalysisStepParameter;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.text.identifier.EStopWords;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Keeps the {@link InvertedCodeSearchIndex} in line with the elements of the content index: the words (runs of
 * letters, digits and underscores, stop words left out) of the changed elements replace their former occurrences.
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class InvertedCodeSearchIndexSynchronizer extends AnalysisStepBase {

	/** A searchable word. */
	private static final Pattern WORD = Pattern.compile("[\\p{L}\\p{N}_]+");

	/** The delta of the elements. */
	@DeltaSource(value = TokenElementIndex.class, indexName = "content")
	private KeyDelta contentDelta;

	/** The elements. */
	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "content")
	private TokenElementIndex contentIndex;

	/** The words with their occurrences. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private InvertedCodeSearchIndex searchIndex;

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		// Deleted paths only lose their old occurrences; changed paths also supply new ones.
		List<String> changedPaths = contentDelta.getAddedOrChangedKeysAsStrings();
		Set<String> touchedPaths = new HashSet<>(changedPaths);
		touchedPaths.addAll(contentDelta.getDeletedKeysAsStrings());
		// With nothing touched, the scan of all stored words below is skipped.
		if (touchedPaths.isEmpty()) {
			return;
		}

		Map<String, ArrayList<SearchToken>> tokensByWord = new HashMap<>();
		// Values line up with changedPaths by position; a null value adds nothing, but its old
		// occurrences still go because its path is touched.
		List<TokenElementInfo> elements = contentIndex.getValues(changedPaths);
		for (int i = 0; i < changedPaths.size(); i++) {
			if (elements.get(i) == null) {
				continue;
			}
			SearchSource source = new SearchSource(ESearchTokenSourceType.CODE, changedPaths.get(i));
			Matcher matcher = WORD.matcher(elements.get(i).getText());
			while (matcher.find()) {
				// The key is lower-cased while the token keeps the matched text, so Foo and FOO
				// share the entry foo.
				if (!EStopWords.isAnyStopWord(matcher.group())) {
					tokensByWord.computeIfAbsent(matcher.group().toLowerCase(Locale.ROOT), word -> new ArrayList<>())
							.add(new SearchToken(matcher.group(), matcher.start(), source));
				}
			}
		}

		PairList<String, ArrayList<SearchToken>> entriesToStore = new PairList<>();
		List<String> wordsToRemove = new ArrayList<>();
		for (Pair<String, ArrayList<SearchToken>> entry : searchIndex.getAllEntries()) {
			ArrayList<SearchToken> tokens = tokensByWord.remove(entry.getFirst());
			boolean changed = tokens != null;
			if (tokens == null) {
				tokens = new ArrayList<>();
			}
			for (SearchToken token : entry.getSecond()) {
				// Example: foo held one occurrence in the changed A.java and one in an issue; the
				// issue one is kept beside the new Foo@10 from A.java.
				if (token.getSourceType() == ESearchTokenSourceType.CODE && touchedPaths.contains(token.getSourceName())) {
					changed = true;
				} else {
					tokens.add(token);
				}
			}
			// A word with no occurrences left is deleted; an unchanged one is not rewritten.
			if (tokens.isEmpty()) {
				wordsToRemove.add(entry.getFirst());
			} else if (changed) {
				entriesToStore.add(entry.getFirst(), tokens);
			}
		}
		tokensByWord.forEach(entriesToStore::add);
		searchIndex.removeValues(wordsToRemove);
		searchIndex.setValues(entriesToStore);
	}
}
