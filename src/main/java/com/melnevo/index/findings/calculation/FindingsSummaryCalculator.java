package com.melnevo.index.findings.calculation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.solmerio.engine.index.findings.FindingsSchema;
import org.solmerio.engine.index.shared.FindingsSummaryCategoryInfo;
import org.solmerio.engine.index.shared.FindingsSummaryGroupInfo;
import org.solmerio.engine.index.shared.FindingsSummaryInfo;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.IMelnevoServiceInfo;
import org.solmerio.lib.commons.collections.Pair;

/** Counts findings by category and group. */
public class FindingsSummaryCalculator {

	/** Separator of category and group in finding type IDs. */
	private static final String TYPE_ID_SEPARATOR = "/";

	/** Summarizes the findings of the project of the request. */
	public static FindingsSummaryInfo createFindingsSummary(List<TrackedFinding> findings,
			boolean reportCategoriesWithoutFindings, IMelnevoServiceInfo serviceInfo) throws StorageException {
		return createFindingsSummary(findings, reportCategoriesWithoutFindings, new FindingsCalculationInfo(serviceInfo));
	}

	/**
	 * Summarizes the findings by category and group, both sorted by name: the quality indicator and analysis group a
	 * finding type was enabled through in the analysis profile (e.g. "Structure" and "Method Length"), or else the
	 * finding's own category and group. With reportCategoriesWithoutFindings, all categories and groups of the
	 * project's finding types are reported, those without findings with count 0.
	 */
	public static FindingsSummaryInfo createFindingsSummary(List<TrackedFinding> findings,
			boolean reportCategoriesWithoutFindings, FindingsCalculationInfo calculationInfo) throws StorageException {
		Map<String, Map<String, Integer>> countsByCategory = new TreeMap<>();
		FindingsSchema schema = calculationInfo.getFindingsSchema();
		if (reportCategoriesWithoutFindings) {
			for (String typeId : calculationInfo.getFindingTypeIds()) {
				int separator = typeId.indexOf(TYPE_ID_SEPARATOR);
				if (separator > 0) {
					Pair<String, String> summaryGroup = getSummaryGroup(schema, typeId, typeId.substring(0, separator),
							typeId.substring(separator + 1));
					countsByCategory.computeIfAbsent(summaryGroup.getFirst(), category -> new TreeMap<>())
							.putIfAbsent(summaryGroup.getSecond(), 0);
				}
			}
		}
		for (TrackedFinding finding : findings) {
			Pair<String, String> summaryGroup = getSummaryGroup(schema, finding.getTypeId(), finding.getCategoryName(),
					finding.getGroupName());
			countsByCategory.computeIfAbsent(summaryGroup.getFirst(), category -> new TreeMap<>())
					.merge(summaryGroup.getSecond(), 1, Integer::sum);
		}

		List<FindingsSummaryCategoryInfo> categoryInfos = new ArrayList<>();
		countsByCategory.forEach((category, countsByGroup) -> {
			List<FindingsSummaryGroupInfo> groupInfos = new ArrayList<>();
			countsByGroup.forEach((group, count) -> groupInfos.add(new FindingsSummaryGroupInfo(group, count)));
			categoryInfos.add(new FindingsSummaryCategoryInfo(category, groupInfos));
		});
		return new FindingsSummaryInfo(categoryInfos);
	}

	/** Returns the category and group a finding type is counted under. */
	private static Pair<String, String> getSummaryGroup(FindingsSchema schema, String typeId, String category,
			String group) {
		Pair<String, String> mapped = schema.getMappedCategoryAndGroup(typeId);
		if (mapped != null) {
			return mapped;
		}
		return new Pair<>(category, group);
	}
}
