/*
 * Answers three GET requests that run a regular expression over the text stored in the project's
 * token element index. The treemap endpoint hands the pattern, the token classes and the treemap
 * options to AdvancedCodeSearchTreeMapBuilder and then lays out the result. The match-list and CSV
 * export endpoints share getMatchListResult. That method collects the files under a path, drops
 * architecture files and reads token data in batches. For each file it removes the tokens whose
 * class was not selected and matches against what remains. Each hit's offsets are mapped back to
 * the raw text to get line numbers and a code view link.
 */
package com.melnevo.service.search;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Lists;
import com.melnevo.commons.lang.ToStringHelpers;
import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.index.utils.CsvServiceUtils;
import com.melnevo.service.audit.AuditUtils;
import com.melnevo.service.metrics.treemap.FilteredTreeMapWrapper;
import com.melnevo.service.metrics.treemap.TreemapDimensionQueryOptions;
import com.melnevo.service.metrics.treemap.TreemapQueryOptions;
import com.melnevo.service.metrics.treemap.builder.TreeMapBuilderException;
import com.melnevo.service.search.result.SearchHitLocation;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriBuilder;
import jakarta.ws.rs.core.UriInfo;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.regex.MatchResult;
import java.util.regex.Pattern;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.architecture.scope.ArchitectureDefinition;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.text.filter.base.Deletion;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.cache.Cache;
import org.solmerio.engine.service.api.cache.RequestContributor;
import org.solmerio.engine.service.api.cache.etag.contributor.AnalysisStateContributor;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.resource.retrieval_strategy.IMetricRetrievalStrategy;
import org.solmerio.engine.service.resource.retrieval_strategy.MetricRetrievalStrategyFactory;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.treemap.MixedTreeMapAlgorithm;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.supercsv.io.CsvListWriter;

/** Provides treemap, match list and CSV export of code search results. */
@Path("api/projects/{project}/audit/code-search")
@Cache(maxAge = 1, eTagContributors = { AnalysisStateContributor.class, RequestContributor.class })
public class AdvancedCodeSearchService extends ApiBase {

	// Injected for each request and read only when no base URL is configured, as a fallback for
	// the links in the results.
	@Context
	private UriInfo uriInfo;

	/** Name of the page the code view links point to. */
	private static final String METRICS_HTML_PAGE_NAME = "metrics.html";

	@GET
	@Path("treemap")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get treemap with the code search results", description = "Builds a treemap with the code search results for given parameters.", tags = {
			"Audit" })
	public FilteredTreeMapWrapper getCodeSearchTreemap(
			@Parameter(description = "Uniform path to build code search treemap for", required = true, allowEmptyValue = true) @QueryParam("uniform-path") UniformPath uniformPath,
			@BeanParam TreemapQueryOptions treemapRequestOptions,
			@BeanParam TreemapDimensionQueryOptions dimensionParams,
			@QueryParam("search-term") String searchTerm,
			@QueryParam("token-classes") Set<ETokenType.ETokenClass> tokenClasses,
			@QueryParam("is-color-gradation-active") boolean isColorGradationActive,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit)
			throws StorageException, TreeMapBuilderException {
		// Only a missing term is rejected here. An empty term still reaches Pattern.compile.
		if (searchTerm == null) {
			throw new BadRequestException("No search term given.");
		}

		// An empty set means that no token class is filtered out. With every class kept, no text
		// is deleted before matching.
		if (tokenClasses.isEmpty()) {
			tokenClasses = EnumSet.allOf(ETokenType.ETokenClass.class);
		}

		// The same history option is used for the metric strategy's builder and the token index,
		// so both read the same commit.
		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);

		IMetricRetrievalStrategy metricRetrievalStrategy = MetricRetrievalStrategyFactory.getStrategy(uniformPath,
				getProjectStorageSystem(), getGlobalStorageSystem(), getUser());

		// The builder reads the area and color metric fields of these options, so they have to be
		// adjusted to the metric schema before the builder is constructed.
		treemapRequestOptions.adjustTreemapRequestOptions(metricRetrievalStrategy.getMetricDirectorySchema(), false);

		TokenElementIndex tokenIndex = openProjectIndex(TokenElementIndex.class, "content", historyAccessOption);

		AdvancedCodeSearchTreeMapBuilder codeSearchTreeMapBuilder = new AdvancedCodeSearchTreeMapBuilder(
				treemapRequestOptions.includePattern, treemapRequestOptions.excludePattern, metricRetrievalStrategy,
				historyAccessOption, treemapRequestOptions.areaMetricIndex, treemapRequestOptions.colorMetricIndex,
				treemapRequestOptions.colorMetricDefaultValue, treemapRequestOptions.baseColor,
				Pattern.compile(searchTerm), tokenIndex, tokenClasses, isColorGradationActive);

		FilteredTreeMapWrapper result = codeSearchTreeMapBuilder.getWrapper(uniformPath);
		// The layout fills in the treemap's geometry for the requested dimension. The wrapper that
		// was built is returned with its treemap laid out.
		new MixedTreeMapAlgorithm().layout(result.getTreemap(), dimensionParams.getDimension());

		return result;
	}

	@GET
	@Path("match-list")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "List the code search match results.", description = "Lists all code search matches result including path and line numbers for a given search term and a max result size", tags = {
			"Audit" })
	public List<CodeSearchMatchResult> getCodeSearchMatchList(
			@Parameter(description = "Uniform path to retrieve files for", required = true, allowEmptyValue = true) @QueryParam("uniform-path") UniformPath uniformPath,
			@Parameter(required = true) @QueryParam("search-term") String searchTerm,
			@QueryParam("token-classes") Set<ETokenType.ETokenClass> tokenClasses,
			@Parameter(description = "Result list size limit (or 0 for no limit)") @QueryParam("preview-size") int previewSize,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit)
			throws StorageException {

		// Unlike the treemap endpoint, a negative preview size or an empty term yields an empty
		// list instead of an error. A size of 0 passes through and means no limit.
		if (previewSize < 0 || StringUtils.isEmpty(searchTerm)) {
			return CollectionUtils.emptyList();
		}

		return getMatchListResult(uniformPath, Pattern.compile(searchTerm), tokenClasses, previewSize, commit);
	}

	@GET
	@Path("export")
	@Operation(summary = "export code search result", description = "Downloads code search matches result list as CSV", tags = {
			"Audit" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public Response exportCodeMatchResult(
			@Parameter(description = "Uniform path to retrieve files for", required = true, allowEmptyValue = true) @QueryParam("uniform-path") UniformPath uniformPath,
			@Parameter(required = true) @QueryParam("search-term") String searchTerm,
			@QueryParam("token-classes") Set<ETokenType.ETokenClass> tokenClasses,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit)
			throws StorageException {

		// Export answers an empty term with 400, while match-list answers it with an empty list.
		if (StringUtils.isEmpty(searchTerm)) {
			return Response.status(Response.Status.BAD_REQUEST).build();
		}

		// Integer.MAX_VALUE serves as the limit, so the CSV contains every match.
		List<CodeSearchMatchResult> matchListResult = getMatchListResult(uniformPath, Pattern.compile(searchTerm),
				tokenClasses, Integer.MAX_VALUE, commit);
		// The search term becomes part of the download name only after it has been turned into a
		// valid file name.
		return CsvServiceUtils.createCsvResponse("match_result-" + FileSystemUtils.toValidFileName(searchTerm),
				writer -> createCsvContent(matchListResult, writer));
	}

	// Each row follows the header's column order. The offset is the match start in the raw,
	// unfiltered file text.
	private static void createCsvContent(List<CodeSearchMatchResult> matchListResult, CsvListWriter writer)
			throws IOException {

		String[] header = { "Match Region", "File Location", "Line Number", "Offset", "Link to Location" };
		writer.writeHeader(header);

		for (CodeSearchMatchResult result : matchListResult) {
			writer.write(result.matchRegion, result.uniformPath, result.lineNumber, result.hitLocation.getOffset(),
					result.url);
		}
	}

	/** Retrieves the search results for the code search match list */
	private List<CodeSearchMatchResult> getMatchListResult(UniformPath uniformPath, Pattern searchPattern,
			Set<ETokenType.ETokenClass> tokenClasses, int sizeLimitOrZero, UnresolvedCommitDescriptor commit)
			throws StorageException {

		// An empty token-classes set means no filtering, as for the treemap.
		if (tokenClasses.isEmpty()) {
			// The treemap applies the same default, so both endpoints filter identically when no
			// class is given.
			tokenClasses = EnumSet.allOf(ETokenType.ETokenClass.class);
		}

		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);

		// Architecture definition files are dropped before any token data is read, so they never
		// produce matches.
		List<UniformPath> uniformPaths = CollectionUtils.filter(
				AuditUtils.getSubUniformPaths(serviceInfo, historyAccessOption, uniformPath),
				// filter out architecture paths
				path -> !ArchitectureDefinition.isArchitectureFile(path.toString()));

		int sizeLimit;
		// For example, a limit of 0 becomes Integer.MAX_VALUE, while a limit of 20 stays 20.
		if (sizeLimitOrZero == 0) {
			sizeLimit = Integer.MAX_VALUE;
		} else {
			sizeLimit = sizeLimitOrZero;
		}

		// Paths are resolved to code paths before the token index is queried.
		List<UniformPath> codePaths = CollectionUtils.map(uniformPaths, UniformPath::resolveToCodePath);
		/* The token element index provides the text and the tokens of every file */
		TokenElementIndex tokenIndex = openProjectIndex(TokenElementIndex.class, "content", historyAccessOption);

		List<CodeSearchMatchResult> results = new ArrayList<>();
		/* Batch the paths to let us feed them to the token element index in bite size portions. */
		for (List<UniformPath> pathsInBatch : Lists.partition(codePaths, 500)) {
			// An entry may be null for a path without token data. Such entries are turned into no
			// matches by getMatchesInPath.
			List<@Nullable TokenElementInfo> tokenElementsInBatch = tokenIndex.getValuesForUniformPaths(pathsInBatch);
			for (TokenElementInfo elementsInBatch : tokenElementsInBatch) {
				// Each file contributes at most sizeLimit matches, so the running total can still
				// overshoot the limit.
				results.addAll(getMatchesInPath(elementsInBatch, searchPattern, tokenClasses, sizeLimit));
				if (results.size() >= sizeLimit) {
					// Once the limit is reached, the remaining batches are never read. For
					// example, with a limit of 10, seven matches so far and six more from the next
					// file, the first 10 of the 13 are kept.
					return results.stream().limit(sizeLimit).toList();
				}
			}
		}
		return results;
	}

	/** Returns a list of matches found by applying the given regex to the given token element */
	private List<CodeSearchMatchResult> getMatchesInPath(@Nullable TokenElementInfo tokenElementInfo,
			Pattern searchPattern, Set<ETokenType.ETokenClass> tokenClasses, int limit) throws StorageException {

		// A path that has no token data yields no matches.
		if (tokenElementInfo == null) {
			return CollectionUtils.emptyList();
		}
		// Tokens of unselected classes become deletions, so the pattern only sees text from the
		// selected token classes.
		StringOffsetTransformer offsetTransformer = determineFilteredTokens(tokenClasses,
				tokenElementInfo.getRawTokens());

		return getMatchesInPath(tokenElementInfo.getText(), searchPattern, tokenElementInfo.getUniformPath(),
				offsetTransformer, limit);
	}

	/** Returns a list of matches found by applying the given pattern to the given raw (unfiltered) input */
	private List<CodeSearchMatchResult> getMatchesInPath(String rawText, Pattern pattern, String path,
			StringOffsetTransformer offsetTransformer, int limit) throws StorageException {

		// Matching runs on the filtered text. Text on both sides of a deleted token becomes
		// contiguous there, so a match can span a gap where a token was removed.
		String filteredText = offsetTransformer.filterString(rawText);
		// Line breaks are located in the raw text, because match offsets are mapped back to raw
		// offsets before lines are looked up.
		List<Integer> lineOffsets = getLineOffsets(rawText);
		// The base URI is determined once per file, not once per hit.
		URI baseUri = getBaseUri();

		// The stream limit caps this file's matches. The caller trims the total across files.
		return pattern.matcher(filteredText).results().limit(limit)
				.map(hit -> constructMatchResult(path, offsetTransformer, lineOffsets, hit, baseUri)).toList();
	}

	/** Constructs a {@link CodeSearchMatchResult} for a single match */
	private CodeSearchMatchResult constructMatchResult(String path, StringOffsetTransformer offsetTransformer,
			List<Integer> lineOffsets, MatchResult hit, URI baseUri) {

		// The start and end offsets of the hit refer to the filtered text and are converted to
		// offsets in the raw text.
		int rawStartOffset = offsetTransformer.getUnfilteredOffset(hit.start());
		int rawEndOffset = offsetTransformer.getUnfilteredOffset(hit.end());
		int startLine = getLineFromOffset(lineOffsets, rawStartOffset) + 1;
		int endLine = getLineFromOffset(lineOffsets, rawEndOffset) + 1;
		// The hit location pairs the raw start offset with the length of the matched text taken
		// from the filtered string.
		SearchHitLocation hitLocation = new SearchHitLocation(rawStartOffset, hit.group().length());
		// The link selects every line from the start line through the end line of the match.
		String url = buildCodeViewPageURL(path, startLine, endLine, baseUri);
		// The stored line number is the start line only. The match region is the text as matched
		// in the filtered string.
		return new CodeSearchMatchResult(hit.group(), path, startLine, hitLocation, url);
	}

	/** Determines the deletions for all tokens whose class is not among the given token classes */
	private static StringOffsetTransformer determineFilteredTokens(Set<ETokenType.ETokenClass> tokenClasses,
			List<IToken> rawTokens) {

		// The token's end offset plus one is used as the deletion's end, so the deletion reaches
		// through the token's last character.
		List<Deletion> filterDeletions = rawTokens.stream()
				.filter(token -> !tokenClasses.contains(token.getType().getTokenClass()))
				.map(token -> new Deletion(token.getOffset(), token.getEndOffset() + 1, false)).toList();
		return new StringOffsetTransformer(filterDeletions);
	}

	/** Returns the offsets of the newline characters */
	private static List<Integer> getLineOffsets(String rawText) {
		// The offsets are the positions of the last character of each line separator in the raw
		// text, in ascending order, which is what the binary search in getLineFromOffset relies on.
		return Pattern.compile("\r\n?|\n").matcher(rawText).results()
				.map(hit -> hit.end() - 1).toList();
	}

	/** Constructs the url used to access the code view in Melnevo for the given path + line */
	private String buildCodeViewPageURL(String path, int startLine, int endLine, URI baseUri) {
		String fragment = "#"
				+ UriBuilder.newInstance().path("/" + serviceInfo.getPrimaryPublicId()).path(path)
						.queryParam("selection", String.format("%d-%d", startLine, endLine))
						.build();
		// Resolving a reference that holds only a fragment keeps the base URL's other parts and
		// appends the fragment after metrics.html.
		return UriBuilder.fromUri(baseUri).path(METRICS_HTML_PAGE_NAME).build().resolve(fragment).toString();
	}

	/** Searches the given offsets for the line number which includes the given offset. */
	private static int getLineFromOffset(List<Integer> lineOffsets, int offset) {
		// With line break offsets [2, 5] for "ab\ncd\n", offset 3 is not found and binarySearch
		// returns -2, which is turned into 1. Offset 2, the break itself, is found at 0, so a line
		// break counts as part of its own line.
		int index = Collections.binarySearch(lineOffsets, offset);
		if (index < 0) {
			return (-index) - 1;
		}
		return index;
	}

	/** Returns the base URL of the service. */
	private URI getBaseUri() throws StorageException {
		// A configured base URL takes precedence over the URI of the request. Without one, links
		// point to the host the request came in on.
		String baseUrl = BaseUrlOption.getBaseUrl(getGlobalStorageSystem());
		if (baseUrl == null) {
			return uriInfo.getBaseUri();
		}
		return URI.create(baseUrl);
	}

	// Jackson serializes it through its annotated fields. Because it is nested, createCsvContent
	// reads the same private fields directly.
	@ExportToTypeScript
	static class CodeSearchMatchResult {

		/** Matched text region */
		private static final String MATCH_REGION_PROPERTY = "matchRegion";

		/** Uniform path of the file */
		private static final String UNIFORM_PATH_PROPERTY = "uniformPath";

		/** Line number of the match */
		private static final String LINE_NUMBER_PROPERTY = "lineNumber";

		/** Link to the code view of the match. */
		private static final String URL_PROPERTY = "url";

		/** Location of search hit inside file */
		private static final String HIT_PROPERTY = "hit";

		@JsonProperty(MATCH_REGION_PROPERTY)
		private final String matchRegion;

		@JsonProperty(UNIFORM_PATH_PROPERTY)
		private final String uniformPath;

		/**
		 * One-based line on which the match starts.
		 */
		@JsonProperty(LINE_NUMBER_PROPERTY)
		private final int lineNumber;

		@JsonProperty(URL_PROPERTY)
		private final String url;

		/** Location specific information used for selection download content */
		@JsonProperty(HIT_PROPERTY)
		private final SearchHitLocation hitLocation;

		/**
		 * Filled only by constructMatchResult, with offsets and lines already mapped to the raw
		 * text.
		 */
		CodeSearchMatchResult(String matchRegion, String uniformPath, int lineNumber, SearchHitLocation hitLocation,
				String url) {
			this.matchRegion = matchRegion;
			this.uniformPath = uniformPath;
			this.lineNumber = lineNumber;
			this.hitLocation = hitLocation;
			this.url = url;
		}

		@Override
		public String toString() {
			// Builds its string from the object's fields by reflection.
			return ToStringHelpers.toReflectiveStringHelper(this).toString();
		}
	}

}
