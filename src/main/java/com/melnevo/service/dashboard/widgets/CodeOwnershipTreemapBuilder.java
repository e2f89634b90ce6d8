/*
 * Supplies, for each path below a prefix, an integer value: how many distinct resolved users
 * changed it. calculateValues loads ownership entries from the code ownership index, either
 * directly by prefix or, for architecture paths, by mapping the architecture path to its
 * underlying paths. It then drops authors committed before the baseline timestamp, and counts the
 * usernames left after optional merge and import exclusion and alias resolution. The base class
 * builds the treemap from these values.
 */
package com.melnevo.service.dashboard.widgets;

import com.melnevo.index.code_ownership.CodeOwnershipData;
import com.melnevo.index.code_ownership.CodeOwnershipIndex;
import com.melnevo.service.metrics.treemap.builder.NumericValueTreeMapBuilderBase;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.resource.metrics.architecture.MetricsToArchitectureMetricsMappingIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.resource.retrieval_strategy.IMetricRetrievalStrategy;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Treemap for the code ownership widget which counts the distinct users modifying a given directory.
 */
public class CodeOwnershipTreemapBuilder extends NumericValueTreeMapBuilderBase<Integer> {

	private UserAliasLookup userAliasLookup;
	private final MetricsToArchitectureMetricsMappingIndex mappingIndex;
	/**
	 * This timestamp is handed to removeAuthorsCommittedBefore for every loaded entry.
	 */
	private final long baselineTimestamp;
	private final CodeOwnershipIndex ownershipIndex;
	/**
	 * When true, only committers are counted. When false, mergers are counted as well.
	 */
	private final boolean excludeMergeCommits;
	private final boolean excludeImportCommits;

	protected CodeOwnershipTreemapBuilder(Pattern includePattern, Pattern excludePattern,
										  IMetricRetrievalStrategy metricRetrievalStrategy,
										  HistoryAccessOption historyAccessOption, int areaMetricIndex,
										  Object colorMetricDefault,
										  Color baseColor,
										  CodeOwnershipIndex ownershipIndex,
										  boolean excludeMergeCommits,
										  boolean excludeImportCommits,
										  UserAliasLookup userAliasLookup,
										  MetricsToArchitectureMetricsMappingIndex mappingIndex,
										  long baselineTimestamp) {
		super(includePattern, excludePattern, metricRetrievalStrategy, historyAccessOption, areaMetricIndex,
				colorMetricDefault, baseColor);
		this.ownershipIndex = ownershipIndex;
		this.excludeMergeCommits = excludeMergeCommits;
		this.excludeImportCommits = excludeImportCommits;
		this.userAliasLookup = userAliasLookup;
		this.mappingIndex = mappingIndex;
		this.baselineTimestamp = baselineTimestamp;
	}

	@Override
	protected Map<String, Integer> calculateValues(String pathPrefix) throws StorageException {
		PairList<String, CodeOwnershipData> ownershipEntries;
		// Architecture paths have no entries of their own in the ownership index, so they are
		// resolved through the mapping index instead.
		if (ArchitectureMetricsUtils.isArchitectureArtifactPath(pathPrefix)) {
			ownershipEntries = loadCodeOwnershipDataForArchitecturePath(pathPrefix);
		} else {
			ownershipEntries = ownershipIndex.getEntriesStartingWith(pathPrefix);
		}

		// Pruning must happen before counting, or authors before the baseline would still be
		// counted.
		ownershipEntries.forEach(((uniformPath,
								   codeOwnershipData) -> codeOwnershipData.removeAuthorsCommittedBefore(baselineTimestamp)));

		// Each key is increased by the size of that entry's resolved username set. Several entries
		// can share an architecture key, and their counts then add up: two files mapped to one
		// component with 2 and 3 users give 5.
		CounterSet<String> result = new CounterSet<>();
		ownershipEntries.forEach((uniformPath, ownershipData) -> result.inc(uniformPath,
				getUsernames(ownershipData, userAliasLookup).size()));
		return result.toMap();
	}

	private PairList<String, CodeOwnershipData> loadCodeOwnershipDataForArchitecturePath(String architecturePath)
			throws StorageException {
		Map<String, String> pathToArchitecturePath = ArchitectureMetricsUtils.getRecursivePathMappings(mappingIndex,
				architecturePath);
		// The keys are frozen into a list so that the i-th value from getValues pairs with the
		// i-th path. getValues must return exactly one value per path, in request order.
		List<String> paths = new ArrayList<>(pathToArchitecturePath.keySet());
		List<CodeOwnershipData> codeOwnerShipData = ownershipIndex.getValues(paths);

		PairList<String, CodeOwnershipData> ownershipEntries = new PairList<>(paths.size());
		for (int i = 0; i < paths.size(); i++) {
			// Each value is stored under the architecture path that its file maps to, not under
			// the file path itself.
			ownershipEntries
					.add(pathToArchitecturePath.get(paths.get(i)), codeOwnerShipData.get(i));
		}
		return ownershipEntries;
	}

	private Set<String> getUsernames(CodeOwnershipData ownershipData, UserAliasLookup userAliasLookup) {
		Set<String> authors;
		if (excludeMergeCommits) {
			authors = ownershipData.getCommitters();
		} else {
			authors = ownershipData.getCommittersAndMergers();
		}

		// Removes the fixed author name used for import commits from the author set.
		if (excludeImportCommits) {
			authors.remove("Melnevo import");
		}

		// Collecting resolved aliases in a set merges aliases of the same person, so two aliases
		// that resolve to one user count once.
		Set<String> resolvedUsers = new HashSet<>();
		authors.forEach(author -> resolvedUsers.add(userAliasLookup.resolveAlias(author)));

		return resolvedUsers;
	}

}
