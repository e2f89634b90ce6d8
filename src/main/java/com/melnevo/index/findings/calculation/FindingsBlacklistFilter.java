package com.melnevo.index.findings.calculation;

import com.melnevo.index.blacklisting.FindingBlacklistIndex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.shared.data.EFindingBlacklistType;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.lib.commons.collections.PairList;

/** Filters findings by their blacklisting according to an {@link EBlacklistingOption}, counting them by type. */
public class FindingsBlacklistFilter {

	/** Which findings to keep. */
	private final EBlacklistingOption blacklistingOption;

	/** The blacklist type of each blacklisted finding by ID. */
	private final Map<String, EFindingBlacklistType> blacklistTypes = new HashMap<>();

	/** Constructor. */
	public FindingsBlacklistFilter(EBlacklistingOption blacklistingOption,
			PairList<String, FindingBlacklistInfo> blacklistEntries) {
		this.blacklistingOption = blacklistingOption;
		blacklistEntries.forEach((findingId, info) -> blacklistTypes.put(findingId, info.getType()));
	}

	/** Returns the blacklist (finding ID and info) of the project at the given history state. */
	public static PairList<String, FindingBlacklistInfo> getBlacklist(ProjectStorageSystem storageSystem,
			HistoryAccessOption historyAccessOption) throws StorageException {
		return storageSystem.openProjectIndex(FindingBlacklistIndex.class, historyAccessOption).getAllEntries();
	}

	/**
	 * Returns the findings kept by the option, with the numbers of non-blacklisted, tolerated and false positive
	 * findings among all given findings.
	 */
	public FindingsWithCount applyBlacklistFilter(List<TrackedFinding> findings) {
		List<TrackedFinding> kept = new ArrayList<>();
		int nonBlacklisted = 0;
		int tolerated = 0;
		int falsePositives = 0;
		for (TrackedFinding finding : findings) {
			EFindingBlacklistType type = blacklistTypes.get(finding.getId());
			if (type == null) {
				nonBlacklisted++;
			} else if (type == EFindingBlacklistType.TOLERATION) {
				tolerated++;
			} else if (type == EFindingBlacklistType.FALSE_POSITIVE) {
				falsePositives++;
			}
			if (blacklistingOption.keeps(type)) {
				kept.add(finding);
			}
		}
		return new FindingsWithCount(kept, nonBlacklisted, tolerated, falsePositives);
	}
}
