package com.melnevo.index.findings.calculation;

import org.solmerio.engine.service.shared.data.EFindingBlacklistType;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Which findings to keep with respect to the finding blacklist (tolerated and false positive findings). */
@ExportToTypeScript
public enum EBlacklistingOption {

	/** All findings, the blacklist is not considered. */
	ALL,

	/** Only findings that are not blacklisted. */
	EXCLUDED,

	/** Only blacklisted findings (tolerated and false positive). */
	ONLY,

	/** Only tolerated findings. */
	ONLY_TOLERATED,

	/** Only false positive findings. */
	ONLY_FALSE_POSITIVES;

	/** Returns whether a finding with the blacklist type (null if not blacklisted) is kept. */
	public boolean keeps(EFindingBlacklistType blacklistType) {
		return switch (this) {
			case ALL -> true;
			case EXCLUDED -> blacklistType == null;
			case ONLY -> blacklistType != null;
			case ONLY_TOLERATED -> blacklistType == EFindingBlacklistType.TOLERATION;
			case ONLY_FALSE_POSITIVES -> blacklistType == EFindingBlacklistType.FALSE_POSITIVE;
		};
	}
}
