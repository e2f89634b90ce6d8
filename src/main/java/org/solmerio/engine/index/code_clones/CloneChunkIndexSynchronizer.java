/*
 * Rebuilds the per-element clone chunks in the chunk-by-path index from the changes of the content
 * index. Each run first records the configured chunk length in that index, then works through the
 * added or changed keys in batches: every element still present and not ignored gets its
 * normalized units cut into chunks of that length, the others lose their entry. Paths deleted from
 * the content index are removed after all batches. storeChunks performs both the writes and the
 * removals.
 */
package org.solmerio.engine.index.code_clones;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.core.pattern.PatternList;
import org.solmerio.engine.index.code_clones.detection.CloneChunkList;
import org.solmerio.engine.index.code_clones.normalization.FastUnifiedNormalization;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Keeps the {@link CloneChunkByPathIndex} up to date: the normalized units of
 * each changed element are hashed in windows of the chunk length (one chunk per
 * unit position).
 */
public class CloneChunkIndexSynchronizer extends AnalysisStepBase {

	/** Number of units per chunk. */
	@StepParameter("chunk-length")
	private int chunkLength;

	/** Ant patterns of ignored paths. */
	@StepParameter(value = "ignored-pattern", optional = true)
	private final List<String> ignoredUniformPathPatterns = new ArrayList<>();

	/** The content delta. */
	@DeltaSource(value = TokenElementIndex.class, indexName = "content")
	private KeyDelta contentDelta;

	/** The content index. */
	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "content")
	private TokenElementIndex contentIndex;

	/** The chunk index written. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private CloneChunkByPathIndex byPathChunkIndex;

	@Override
	public void execute() throws Exception {
		PatternList ignoredPatterns = CloneAnalysisUtils.compileUniformPathPatterns(ignoredUniformPathPatterns);
		// Written only when it differs, so an unchanged length causes no store write; a stored 0
		// means no length was set yet.
		if (byPathChunkIndex.getChunkLength() != chunkLength) {
			byPathChunkIndex.setChunkLength(chunkLength);
		}
		// Copied before the batches run and removed only after they finish.
		List<String> removedPaths = new ArrayList<>(contentDelta.getDeletedKeysAsStrings());
		executeInParallelBatches(contentDelta.getAddedOrChangedKeysAsStrings(), batch -> {
			List<TokenElementInfo> elements = contentIndex.getValues(batch);
			PairList<String, CloneChunkList> values = new PairList<>();
			List<String> removed = new ArrayList<>();
			for (int i = 0; i < batch.size(); i++) {
				TokenElementInfo element = elements.get(i);
				// A null element has no content under a changed key, and an ignored path or
				// language must not keep chunks from earlier runs, so both cases are removed
				// rather than rebuilt.
				if (element == null || !CloneAnalysisUtils.isNonIgnoredElement(element, ignoredPatterns)) {
					removed.add(batch.get(i));
				} else {
					values.add(batch.get(i), CloneChunkList.createChunks(element.getUniformPath(),
							FastUnifiedNormalization.getNormalizedUnits(element), chunkLength));
				}
			}
			// Each batch writes its own results, so only one batch's chunks are held in memory at
			// a time.
			storeChunks(values, removed);
		});
		// The empty value list makes this call only remove the deleted paths.
		storeChunks(new PairList<>(), removedPaths);
	}

	/** Stores and removes chunks. */
	private void storeChunks(PairList<String, CloneChunkList> values, List<String> removed) throws StorageException {
		// The guards skip store calls for empty lists, e.g. a batch where every element was
		// ignored only calls removeValues.
		if (!values.isEmpty()) {
			byPathChunkIndex.setValues(values);
		}
		if (!removed.isEmpty()) {
			byPathChunkIndex.removeValues(removed);
		}
	}
}
