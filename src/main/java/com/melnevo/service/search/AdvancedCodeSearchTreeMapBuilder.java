package com.melnevo.service.search;

import com.google.common.collect.Lists;
import com.melnevo.index.testgap.treemap.TreeMapNode;
import com.melnevo.service.metrics.treemap.FilteredTreeMapWrapper;
import com.melnevo.service.metrics.treemap.builder.MetricTreemapBuilderBase;
import com.melnevo.service.metrics.treemap.builder.MetricTreemapBuilderParameters;
import com.melnevo.service.metrics.treemap.builder.TreeMapBuilderException;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.resource.retrieval_strategy.IMetricRetrievalStrategy;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * TreeMapBuilder for Advanced Search Treemap.
 */
public class AdvancedCodeSearchTreeMapBuilder extends MetricTreemapBuilderBase<TreeMapNode> {

	/** Logger for this service. */
	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * A pattern whose string form is empty turns the search off: nodes become blank white
	 * rectangles and no token index lookups are made.
	 */
	private final Pattern searchPattern;
	private final TokenElementIndex tokenIndex;
	private final Set<ETokenType.ETokenClass> tokenClasses;
	private final boolean isColorGradationActive;

	/**
	 * Rebuilt on every entry preparation and keyed by the entry's own uniform path, not the
	 * prefix-stripped path sent to the token index. Files without token info get no key.
	 */
	private Map<String, Integer> matchCountByUniformPath;
	/**
	 * Largest per-file match count of the current build; it is the upper end of the color range.
	 */
	private double colorMetricMaxValue;
	private FilteredTreeMapWrapper treemapWrapper;
	private TreeMapNode treemap;

	/**
	 * Create a tree map builder
	 *
	 * @param includePattern         regex pattern to include files
	 * @param excludePattern         regex pattern to exclude files
	 * @param historyAccessOption    utility to access the given time
	 *                               interval
	 * @param areaMetricIndex        index of the metric to use for the area
	 * @param searchPattern          regex for searched string, can be "" for an empty
	 *                               rectangle
	 * @param tokenIndex             to get the built file tokens for each pattern
	 * @param tokenClasses           token classes, for which a token filter is built
	 */
	protected AdvancedCodeSearchTreeMapBuilder(Pattern includePattern, Pattern excludePattern,
											   IMetricRetrievalStrategy metricRetrievalStrategy, HistoryAccessOption historyAccessOption, int areaMetricIndex,
											   int colorMetricIndex, Object colorMetricDefault, Color baseColor, Pattern searchPattern, TokenElementIndex tokenIndex,
											   Set<ETokenType.ETokenClass> tokenClasses, boolean isColorGradationActive) {
		super(metricRetrievalStrategy, historyAccessOption, areaMetricIndex,
				new MetricTreemapBuilderParameters(includePattern, excludePattern, colorMetricIndex, colorMetricDefault, baseColor));
		this.searchPattern = searchPattern;
		this.tokenIndex = tokenIndex;
		this.tokenClasses = tokenClasses;
		this.isColorGradationActive = isColorGradationActive;
	}

	@Override
	protected TreeMapNode createNode(MetricDirectoryEntry entry) {
		double areaMetricValue = entry.getDoubleValue(areaMetricIndex);
		// Checked before the map lookup, because with an empty pattern the map stays empty.
		if (searchPattern.toString().isEmpty()) {
			return new TreeMapNode(entry.getUniformPath(), areaMetricValue, "No search term.", Color.WHITE);
		}
		// A missing key (no token info for the file) counts as zero matches.
		int matchCount = matchCountByUniformPath.getOrDefault(entry.getUniformPath(), 0);
		String searchResult = "Not found.";
		// no match count means the search pattern was not found in the file
		if (matchCount == 0) {
			return new TreeMapNode(entry.getUniformPath(), areaMetricValue, searchResult, Color.WHITE);
		}
		searchResult = "Matches " + searchPattern + " " + matchCount + " times.";
		if (isColorGradationActive) {
			return new TreeMapNode(entry.getUniformPath(), areaMetricValue, searchResult, determineColorForNumber(matchCount));
		}
		//without color gradation everything is blue
		return new TreeMapNode(entry.getUniformPath(), areaMetricValue, searchResult, Color.BLUE);
	}

	@Override
	protected Pair<Double, Double> determineValueRangeForColorMetric(List<MetricDirectoryEntry> entries) {
		// The range ignores the given entries and always runs from 0 to the highest match count,
		// e.g. counts 0, 3 and 12 give (0, 12). With no matches at all it is (0, 0).
		return new Pair<>(0.0, colorMetricMaxValue);
	}

	protected FilteredTreeMapWrapper getWrapper(UniformPath uniformPath) throws StorageException, TreeMapBuilderException {
		// treemapWrapper is assigned during entry preparation. The treemap it was created with is
		// replaced here by the freshly built one.
		treemap = buildTreeMap(uniformPath);
		// Afterwards, set the built treemap for the wrapper
		treemapWrapper.setTreemap(treemap);
		return treemapWrapper;
	}

	@Override
	protected void afterEntryPreparation(List<MetricDirectoryEntry> entries) throws StorageException {
		// Reset so that counts and the maximum from an earlier build do not leak into this one.
		colorMetricMaxValue = 0;
		matchCountByUniformPath = new HashMap<>(entries.size());
		// If we do not utilize search functionalities, only return an empty wrapper
		if (searchPattern.toString().isEmpty()) {
			treemapWrapper = new FilteredTreeMapWrapper(new ArrayList<String>(), null, 1, 0, 0, 0);
		} else {
			computeSearchCountValues(entries);
		}
	}

	private void computeSearchCountValues(List<MetricDirectoryEntry> entries) throws StorageException {
		// Requires at least one entry, otherwise get(0) throws. The file total comes from metric 0
		// of the first entry, truncated to int.
		int overallFiles = (int) entries.get(0).getDoubleValue(0);

		int affectedLoc = 0;
		int affectedFiles = 0;
		int overallHits = 0;
		ArrayList<String> affectedPaths = new ArrayList<>();

		// Split the entries into batches of 500
		List<List<MetricDirectoryEntry>> batchedEntries = Lists.partition(entries, 500);

		for (List<MetricDirectoryEntry> entriesInBatch : batchedEntries) {
			// Create a list of uniform paths for the current batch
			List<String> cleanPaths = entriesInBatch.stream()
					.map(entry -> ArchitectureMetricsUtils.removeArchitecturePathPrefix(entry.getUniformPath()))
					.toList();

			// Use the getValues method to fetch the values for the current batch
			List<TokenElementInfo> tokenElementInfos = tokenIndex.getValues(cleanPaths);

			// Process each entry in the current batch
			for (int i = 0; i < entriesInBatch.size(); i++) {
				MetricDirectoryEntry entry = entriesInBatch.get(i);
				// The loop relies on getValues returning one element per requested path, in the
				// same order as cleanPaths.
				TokenElementInfo tokenElementInfo = tokenElementInfos.get(i);

				// If there is no token info, skip the entry
				if (tokenElementInfo == null) {
					// Skipped files add nothing to the totals, the maximum or the map.
					continue;
				}

				// Count the number of tokens containing the search pattern
				int matchesCount = tokensContainSearchPatternCount(tokenElementInfo);
				if (matchesCount != 0) {
					affectedFiles++;
					affectedPaths.add(entry.getUniformPath());
					// Metric 1 is summed as lines of code, truncated to int, and only for files
					// with at least one match.
					affectedLoc += (int) entry.getDoubleValue(1);
				}
				overallHits += matchesCount;

				// Store the match count for the current entry
				matchCountByUniformPath.put(entry.getUniformPath(), matchesCount);

				// Update the maximum color metric value
				colorMetricMaxValue = Math.max(matchesCount, colorMetricMaxValue);
			}
		}

		// treemap still holds the previous build's tree (or null) here; getWrapper swaps in the
		// new one.
		treemapWrapper = new FilteredTreeMapWrapper(affectedPaths, treemap, overallFiles, affectedLoc, affectedFiles, overallHits);
	}

	/**
	 * Counts non-overlapping regex matches over the filtered file text, not matching tokens. "aa"
	 * finds 2 matches in "aaaa", and an empty-matching pattern such as "x*" finds 3 in "ab".
	 */
	private int tokensContainSearchPatternCount(TokenElementInfo tokenElementInfo) {
		List<IToken> tokens = tokenElementInfo.getTokens();

		String tokenString = getFilteredTokenString(tokenElementInfo.getUniformPath(),
				tokenElementInfo.getFilteredText(), tokens, tokenClasses);

		int matchCount = 0;
		Matcher matcher = searchPattern.matcher(tokenString);
		while (matcher.find()) {
			matchCount++;
		}
		return matchCount;
	}

	/**
	 * Returns the entire file with only the given tokens.
	 */
	/** package */
	static String getFilteredTokenString(String uniformPath, String text, List<IToken> tokens,
										 Set<ETokenType.ETokenClass> tokenClasses) {
		// Also guards the get(0) below.
		if (tokens.isEmpty()) {
			return "";
		}

		StringBuilder builder = new StringBuilder();

		// Text before the first token is never copied.
		int nextTokenOffset = tokens.get(0).getOffset();
		for (IToken token : tokens) {
			// Tokens of other classes are dropped, and their text is never copied as part of a gap
			// either.
			if (tokenClasses.contains(token.getType().getTokenClass())) {
				// Gap text between tokens is copied only when WHITESPACE is selected. Otherwise
				// the kept tokens are joined with nothing between them.
				if (tokenClasses.contains(ETokenType.ETokenClass.WHITESPACE) && isValidRange(uniformPath, text,
						nextTokenOffset, token.getOffset())) {
					builder.append(text, nextTokenOffset, token.getOffset());
				}
				builder.append(token.getText());
			}
			// End offsets are treated as inclusive, so a token at 4..6 starts the next gap at 7.
			nextTokenOffset = token.getEndOffset() + 1;
		}

		return builder.toString();
	}

	private static boolean isValidRange(String uniformPath, String text, int start, int end) {
		// Keeps StringBuilder.append(text, start, end) from throwing. An empty gap (start == end)
		// is valid. For an invalid range only the gap is dropped; the token text is still
		// appended.
		if (start < 0 || start > end || end > text.length()) {
			LOGGER.warn("Found invalid range while processing " + uniformPath + ": " + start + " - " + end);
			return false;
		}
		return true;
	}

}
