package com.melnevo.index.findings.calculation;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/** Filters of findings by blacklist rationale and qualified name. */
public class FindingFilterUtils {

	/**
	 * Keeps the findings whose blacklist rationale contains the filter text, ignoring case. An empty filter keeps all
	 * findings.
	 */
	public static List<TrackedFinding> filterByBlacklistRationale(List<TrackedFinding> findings,
			String rationaleFilter, PairList<String, FindingBlacklistInfo> blacklist) {
		if (StringUtils.isEmpty(rationaleFilter)) {
			return findings;
		}
		String filter = rationaleFilter.toLowerCase(Locale.ROOT);
		Map<String, FindingBlacklistInfo> infos = new HashMap<>();
		blacklist.forEach(infos::put);
		return CollectionUtils.filter(findings, finding -> {
			FindingBlacklistInfo info = infos.get(finding.getId());
			return info != null && info.getRationale() != null
					&& info.getRationale().toLowerCase(Locale.ROOT).contains(filter);
		});
	}

	/**
	 * Keeps the findings whose qualified name (the location string) contains the filter text of the settings, ignoring
	 * case. An empty filter keeps all findings.
	 */
	public static List<TrackedFinding> filterFindingsByQualifiedName(List<TrackedFinding> findings,
			FindingsFilterSettings filterSettings) {
		String qualifiedNameFilter = filterSettings.getQualifiedNameFilter();
		if (StringUtils.isEmpty(qualifiedNameFilter)) {
			return findings;
		}
		String filter = qualifiedNameFilter.toLowerCase(Locale.ROOT);
		return CollectionUtils.filter(findings,
				finding -> finding.getLocation().toLocationString().toLowerCase(Locale.ROOT).contains(filter));
	}
}
