/*
 * Updates the redundant literal index for the files in the content delta. It counts the string
 * literal tokens of added or changed files by literal and path. These counts are merged into the
 * stored ones: stored counts for any touched path, changed or deleted, are dropped, and counts for
 * untouched paths are kept. Literals left with no path are removed, changed literals are
 * rewritten, and literals not yet stored are added.
 */
package com.melnevo.index.audit.analysis.redundantliterals;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Keeps the {@link RedundantLiteralIndex} in line with the string literals of the elements of the content index: the
 * occurrences of the changed and deleted elements are replaced by those of their new content.
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class RedundantLiteralSynchronizer extends AnalysisStepBase {

	/** The delta of the elements. */
	@DeltaSource(value = TokenElementIndex.class, indexName = "content")
	private KeyDelta contentDelta;

	/** The elements. */
	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "content")
	private TokenElementIndex contentIndex;

	/** The literals with their occurrences by file. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private RedundantLiteralIndex redundantLiteralIndex;

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		List<String> changedPaths = contentDelta.getAddedOrChangedKeysAsStrings();
		// Deleted paths are touched too: their stored counts are dropped and nothing replaces
		// them.
		Set<String> touchedPaths = new HashSet<>(changedPaths);
		touchedPaths.addAll(contentDelta.getDeletedKeysAsStrings());
		// An empty delta returns early, which avoids reading every stored entry below.
		if (touchedPaths.isEmpty()) {
			return;
		}

		Map<String, CounterSet<String>> occurrencesByLiteral = new HashMap<>();
		List<TokenElementInfo> elements = contentIndex.getValues(changedPaths);
		for (int i = 0; i < changedPaths.size(); i++) {
			// A changed path whose element is missing is skipped here, so it only loses its stored
			// counts.
			if (elements.get(i) == null) {
				continue;
			}
			for (IToken token : elements.get(i).getTokens()) {
				// Only tokens of exactly this type count, keyed by their full text; a file with
				// the same literal twice gets a count of 2 for its path.
				if (token.getType() == ETokenType.STRING_LITERAL) {
					occurrencesByLiteral.computeIfAbsent(token.getText(), literal -> new CounterSet<>())
							.inc(changedPaths.get(i));
				}
			}
		}

		PairList<String, CounterSet<String>> entriesToStore = new PairList<>();
		List<String> literalsToRemove = new ArrayList<>();
		for (Pair<String, CounterSet<String>> entry : redundantLiteralIndex.getAllEntries()) {
			// Removing the entry here leaves only literals missing from the index once the loop
			// ends.
			CounterSet<String> occurrences = occurrencesByLiteral.remove(entry.getFirst());
			if (occurrences == null) {
				occurrences = new CounterSet<>();
			}
			boolean changed = !occurrences.getKeys().isEmpty();
			// Example: stored counts {A:1, B:3} and changed file A now holding the literal twice
			// give new counts {A:2}. A is touched and skipped, B adds 3, and {A:2, B:3} is stored.
			for (Map.Entry<String, Integer> pathAndCount : entry.getSecond().toMap().entrySet()) {
				if (touchedPaths.contains(pathAndCount.getKey())) {
					changed = true;
				} else {
					occurrences.inc(pathAndCount.getKey(), pathAndCount.getValue());
				}
			}
			if (occurrences.getKeys().isEmpty()) {
				literalsToRemove.add(entry.getFirst());
			} else if (changed) {
				entriesToStore.add(entry.getFirst(), occurrences);
			}
		}
		// The literals left over are new to the index and are stored as counted.
		occurrencesByLiteral.forEach(entriesToStore::add);
		redundantLiteralIndex.removeValues(literalsToRemove);
		redundantLiteralIndex.setValues(entriesToStore);
	}
}
