/*
 * Exposes redundant string literals from the project's redundant-literal index, either as a list
 * sorted by occurrence count or as a laid-out treemap. Both endpoints go through
 * getRedundantLiterals. It rejects the request when the index is absent, narrows the index entries
 * to the requested path, then applies include and exclude regexes, a minimum total occurrence
 * count and a minimum literal length. The treemap endpoint first post-processes the treemap
 * options against the metric schema. It then hands the filtered literals to a treemap builder and
 * lays out the resulting nodes to the requested dimensions. Literal data travels as pairs of a
 * literal and a counter of occurrences per file path.
 */
package com.melnevo.service.audit;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.audit.analysis.redundantliterals.RedundantLiteralIndex;
import com.melnevo.service.metrics.treemap.FilteredTreeMapWrapper;
import com.melnevo.service.metrics.treemap.TreemapDimensionQueryOptions;
import com.melnevo.service.metrics.treemap.TreemapQueryOptions;
import com.melnevo.service.metrics.treemap.builder.TreeMapBuilderException;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.resource.retrieval_strategy.IMetricRetrievalStrategy;
import org.solmerio.engine.service.resource.retrieval_strategy.MetricRetrievalStrategyFactory;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.treemap.ITreeMapNode;
import org.solmerio.lib.commons.treemap.MixedTreeMapAlgorithm;

/**
 * Provides a service endpoint for retrieving redundant literals and the files
 * they occur in.
 */
@Path("api/projects/{project}/redundant-literals")
public class RedundantLiteralService extends ApiBase {

	/**
	 * Query parameter name for the treemap color-gradation flag.
	 */
	private static final String COLOR_GRADATION = "color-gradation";

	/**
	 * Used only to log the missing-index error before it is rethrown as a 400.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Provides an endpoint to return a list of all redundant literals in the
	 * project with some additional context on the literals.
	 */
	@GET
	@Operation(summary = "Get redundant literals", description = "Retrieves all redundant literals in the project.", tags = "Audit", responses = {
			@ApiResponse(responseCode = "400", description = "Could not retrieve redundant literals. The analysis is possibly disabled in the analysis profile."),
			@ApiResponse(responseCode = "400", description = "Could not compile submitted regex.") })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<RedundantLiteralInfo> getRedundantLiteralsQuery(@BeanParam RedundantLiteralQueryOptions parameters,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit)
			throws StorageException {
		// The list endpoint has no steps of its own; all filtering and sorting happen in
		// getRedundantLiterals.
		return getRedundantLiterals(parameters, commit);
	}

	/**
	 * Provides an endpoint to return a treemap of all redundant literals and the
	 * directories they appear in.
	 */
	@GET
	@Path("treemap")
	@Operation(summary = "Get redundant literal treemap", description = "Retrieves a treemap of all redundant literals.", tags = "Audit", responses = {
			@ApiResponse(responseCode = "400", description = "Could not retrieve redundant literals. The analysis is possibly disabled in the analysis profile."),
			@ApiResponse(responseCode = "400", description = "Invalid regular expression used in parameters."),
			@ApiResponse(responseCode = "400", description = "Color metric required but not specified."),
			@ApiResponse(responseCode = "400", description = "Could not compile submitted regex.") })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public FilteredTreeMapWrapper getRedundantLiteralTreemap(@BeanParam RedundantLiteralQueryOptions parameters,
			@BeanParam TreemapQueryOptions treemapRequestOptions,
			@BeanParam TreemapDimensionQueryOptions treemapDimensions,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit,
			@Parameter(description = "If color gradation should be used when displaying treemap") @QueryParam(COLOR_GRADATION) boolean colorGradation)
			throws StorageException, TreeMapBuilderException {
		// The strategy is picked for the requested path and supplies both the metric schema and
		// the metric data the builder reads.
		IMetricRetrievalStrategy metricRetrievalStrategy = MetricRetrievalStrategyFactory.getStrategy(
				parameters.getPath(), getProjectStorageSystem(), getGlobalStorageSystem(), getUser());
		// Treemap options are post-processed against this schema before the literals are loaded,
		// so the builder receives resolved metric indices such as areaMetricIndex.
		List<RedundantLiteralInfo> redundantLiteralInfos = loadTreemapParameters(parameters, commit,
				treemapRequestOptions, metricRetrievalStrategy.getMetricDirectorySchema());
		RedundantLiteralTreeMapBuilder redundantLiteralTreeMapBuilder = new RedundantLiteralTreeMapBuilder(
				metricRetrievalStrategy, determineHistoryOption(commit), treemapRequestOptions.areaMetricIndex,
				redundantLiteralInfos, colorGradation);
		// The wrapper is built for the requested path, so the treemap root is that path and not
		// the project root.
		FilteredTreeMapWrapper result = redundantLiteralTreeMapBuilder.getWrapper(parameters.getPath());

		// Layout mutates the built nodes in place to fit the requested dimension, so it must run
		// after getWrapper and before the result is returned.
		new MixedTreeMapAlgorithm().layout((ITreeMapNode) result.getTreemap(), treemapDimensions.getDimension());
		return result;
	}

	/**
	 * Keeps only literals that relate to the given path; an empty path returns the input list
	 * itself, unfiltered.
	 */
	private PairList<String, CounterSet<String>> filterLiteralsByPath(
			PairList<String, CounterSet<String>> originalLiterals,
			String uniformPath, boolean localScopeMetric, HistoryAccessOption historyAccessOption)
			throws StorageException {
		if (uniformPath.isEmpty()) {
			return originalLiterals;
		}

		// Local scope keeps literals whose files all match, otherwise one matching file suffices
		Function<Predicate<String>, PairList<String, CounterSet<String>>> filterLiteralsWithPredicate = predicate -> {
			PairList<String, CounterSet<String>> result = new PairList<>();
			originalLiterals.forEach((Pair<String, CounterSet<String>> pair) -> {
				// Example with a literal found in "a/x" and "b/y" and the path "a/": local scope
				// drops it, non-local keeps it. A literal with an empty file set is kept under
				// local scope, since allMatch is true on no elements, and dropped otherwise.
				if (localScopeMetric) {
					if (pair.getSecond().getKeys()
							.stream()
							.allMatch(predicate)) {
						result.add(pair.getFirst(), pair.getSecond());
					}
				} else {
					if (pair.getSecond().getKeys()
							.stream()
							.anyMatch(predicate)) {
						result.add(pair.getFirst(), pair.getSecond());
					}
				}
			});
			return result;
		};
		// Architecture paths are matched by membership in their source-path set rather than by
		// prefix.
		if (ArchitectureMetricsUtils.isArchitectureArtifactPath(uniformPath)) {
			Set<String> sourcePaths = new HashSet<>(
					ArchitectureMetricsUtils.getArchitectureFreeSourcePaths(uniformPath, getProjectStorageSystem(),
							historyAccessOption));
			return filterLiteralsWithPredicate.apply(sourcePaths::contains);
		} else {
			// Other paths are matched by string prefix on each file path.
			return filterLiteralsWithPredicate.apply(fileName -> fileName.startsWith(uniformPath));
		}
	}

	/**
	 * Builds the filtered list of literal infos, sorted by total occurrences with the highest
	 * first.
	 */
	private List<RedundantLiteralInfo> getRedundantLiterals(RedundantLiteralQueryOptions parameters,
			UnresolvedCommitDescriptor commit) throws BadRequestException, StorageException {
		// Without the index there is nothing to read, so the request fails with HTTP 400 and the
		// same message is logged.
		if (!projectIndexExists("redundantliterals")) {
			LOGGER.error(
					"Error retrieving redundant literals. Did you enable the analysis in the analysis profile ('Other options')?");
			throw new BadRequestException(
					"Error retrieving redundant literals. Did you enable the analysis in the analysis profile ('Other options')?");
		}
		Pattern includeLiteralPattern = parameters.getIncludeRegex();
		Pattern excludeLiteralPattern = parameters.getExcludeRegex();
		// The cleaned path is what both the prefix match and the architecture check see.
		String cleanPath = UniformPathUtils.cleanPath(parameters.getPath().toString());
		PairList<String, CounterSet<String>> literalAndInfos = getLiteralInfos(parameters.isLocalScopeMetric(),
				cleanPath, determineHistoryOption(commit));

		List<RedundantLiteralInfo> redundantLiterals = new ArrayList<>();
		for (int i = 0; i < literalAndInfos.size(); i++) {
			String literal = literalAndInfos.getFirst(i);
			// The include pattern is required to be non-null; the assert only runs when assertions
			// are enabled.
			assert includeLiteralPattern != null;
			// Both patterns use find(), so they match any substring of the literal.
			if (includeLiteralPattern.matcher(literal).find()) {
				// A null exclude pattern excludes nothing.
				if (excludeLiteralPattern == null || !excludeLiteralPattern.matcher(literal).find()) {
					CounterSet<String> occurrencesByFile = literalAndInfos.getSecond(i);
					// The minimum applies to the total across all files, not to any single file: 2
					// occurrences in each of 3 files gives 6.
					if (occurrencesByFile.getTotal() >= parameters.getMinOccurrences()) {
						// Two characters of the stored literal are not counted toward its size: a
						// 7-character literal counts as 5, so it passes a minimum of 5 but not 6.
						if (literal.length() - 2 >= parameters.getMinLiteralSize()) {
							// The file list is a fresh copy of the counter's keys, so it does not
							// share state with the index entry.
							redundantLiterals.add(new RedundantLiteralInfo(literal, occurrencesByFile.getTotal(),
									new ArrayList<>(occurrencesByFile.getKeys())));
						}
					}
				}
			}
		}

		Comparator<RedundantLiteralInfo> byOccurrencesReversed = Comparator
				.comparingInt(RedundantLiteralInfo::getOccurrences).reversed();
		// List.sort is stable, so literals with equal counts keep their index order.
		redundantLiterals.sort(byOccurrencesReversed);
		return redundantLiterals;
	}

	private List<RedundantLiteralInfo> loadTreemapParameters(RedundantLiteralQueryOptions parameters,
			UnresolvedCommitDescriptor commit, TreemapQueryOptions treemapRequestOptions,
			MetricDirectorySchema schema) throws StorageException, BadRequestException {
		// Mutates the treemap options in place; the caller later reads the resolved area metric
		// index from them.
		treemapRequestOptions.postProcess(schema, false);
		return getRedundantLiterals(parameters, commit);
	}

	private PairList<String, CounterSet<String>> getLiteralInfos(boolean localScopeMetric,
			String cleanPath, HistoryAccessOption historyAccessOption)
			throws StorageException {
		// Each entry pairs a literal with a counter from file path to occurrence count in that
		// file.
		PairList<String, CounterSet<String>> literalAndInfos = openProjectIndex(RedundantLiteralIndex.class,
				historyAccessOption).getAllEntries();
		return filterLiteralsByPath(literalAndInfos, cleanPath, localScopeMetric, historyAccessOption);
	}

	/**
	 * An entity representing a redundant literal and supplying some additional
	 * context.
	 */
	@ExportToTypeScript
	public static class RedundantLiteralInfo {

		/**
		 * These names are shared by the field annotations and the constructor parameters, so JSON
		 * serialization and deserialization use the same keys.
		 */
		private static final String LITERAL_PROPERTY = "literal";

		private static final String OCCURRENCES_PROPERTY = "occurrences";

		private static final String FILES_PROPERTY = "files";

		/**
		 * The string-literal.
		 */
		@JsonProperty(LITERAL_PROPERTY)
		private final String literal;

		/**
		 * The total number of occurrences of the literal aggregated over all files.
		 */
		@JsonProperty(OCCURRENCES_PROPERTY)
		private final int occurrences;

		/**
		 * The paths of the files in which the literal occurs.
		 */
		@JsonProperty(FILES_PROPERTY)
		private final List<String> files;

		/**
		 * Lets Jackson rebuild the object through this constructor, since the fields are final and
		 * have no setters.
		 */
		@JsonCreator
		public RedundantLiteralInfo(@JsonProperty(LITERAL_PROPERTY) String literal,
				@JsonProperty(OCCURRENCES_PROPERTY) int occurrences,
				@JsonProperty(FILES_PROPERTY) List<String> files) {
			this.literal = literal;
			this.occurrences = occurrences;
			// The list is stored as passed in; callers only ever get it back as an unmodifiable
			// view.
			this.files = files;
		}

		/**
		 * Returns an <b>unmodifiable</b> list.
		 */
		public List<String> getFiles() {
			// Wrapped on each call, so callers cannot change the stored list through the returned
			// value.
			return CollectionUtils.asUnmodifiable(files);
		}

		public String getLiteral() {
			return literal;
		}

		public int getOccurrences() {
			return occurrences;
		}
	}

}
