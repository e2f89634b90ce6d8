package org.solmerio.engine.service.findings;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Body of a request changing the finding blacklist: the findings and, when adding, the blacklist info they share.
 */
@ExportToTypeScript
public class FindingBlacklistRequestBody {

	/** The blacklist info (may be null when removing). */
	@JsonProperty("blacklistInfo")
	private final FindingBlacklistInfo blacklistInfo;

	/** The IDs of the findings. */
	@JsonProperty("findingIds")
	private final List<String> findingIds;

	/** Constructor. */
	@JsonCreator
	public FindingBlacklistRequestBody(@JsonProperty("blacklistInfo") FindingBlacklistInfo blacklistInfo,
			@JsonProperty("findingIds") List<String> findingIds) {
		this.blacklistInfo = blacklistInfo;
		this.findingIds = findingIds == null ? new ArrayList<>() : findingIds;
	}

	/** @see #blacklistInfo */
	public FindingBlacklistInfo getBlacklistInfo() {
		return blacklistInfo;
	}

	/** @see #findingIds */
	public List<String> getFindingIds() {
		return findingIds;
	}
}
