package com.melnevo.index.code_change;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/** The changed regions of each file (by uniform path), with the time of their last change. */
@Index(name = CodeChangeIndex.INDEX_NAME, options = { EStorageOption.BRANCHED,
		EStorageOption.COMPRESSED }, valueClasses = ChangeRegions.class)
public class CodeChangeIndex extends SerializationBasedValueIndex<ChangeRegions> implements IProjectIndex {

	/** Name of the index. */
	public static final String INDEX_NAME = "code-changes";

	/** Constructor. */
	public CodeChangeIndex(IStore store) {
		super(store);
	}

	/**
	 * Returns the findings that lie in code changed after the baseline. A finding with a text region must overlap a
	 * region changed after the baseline; a finding on a whole element needs a change of its file after the baseline.
	 */
	public List<TrackedFinding> reduceToFindingsInChangedCode(List<TrackedFinding> findings, long baselineTimestamp)
			throws StorageException {
		List<TrackedFinding> result = new ArrayList<>();
		for (TrackedFinding finding : findings) {
			ElementLocation location = finding.getLocation();
			ChangeRegions changes = getValue(location.getUniformPath());
			if (changes == null) {
				continue;
			}
			if (location instanceof TextRegionLocation region && region.getRawStartOffset() >= 0) {
				if (changes.isChangedAfter(region.getRawStartOffset(), region.getRawEndOffset() + 1,
						baselineTimestamp)) {
					result.add(finding);
				}
			} else if (changes.isChangedAfter(baselineTimestamp)) {
				result.add(finding);
			}
		}
		return result;
	}
}
