/*
 * Serves two REST endpoints over the preprocessor replacements that the
 * PreprocessorExpansionsIndex stores for one file. Replacement positions refer to that file's
 * token list in the TokenElementIndex, so both indexes are read at the same history option.
 * getBasicInfo maps the character offset of every replaced original token (and of each line start
 * inside a multi-line token) to the list position of its replacement. That position is the
 * expansion group id, and include replacements also get the included file's path. It returns the
 * resolved commit; getExpansion should be called with it so that the same list is indexed and the
 * group id picks the same replacement, whose text, style data and original offsets it returns.
 */
package com.melnevo.service.resource;

import com.fasterxml.jackson.annotation.JsonProperty;

import eu.galriro.check.framework.preprocessor.c.PreprocessorIncludeTokenReplacement;
import eu.galriro.check.framework.preprocessor.c.PreprocessorTokenReplacement;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.resource.FormattedTokenElementInfo;
import org.solmerio.engine.index.resource.FormattedTokenElementInfo.TokenStyle;
import org.solmerio.engine.index.resource.PreprocessorExpansionsIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Provides info about the preprocessor expansions within one file. */
@Path("api/projects/{project}/preprocessor-expansions")
public class PreprocessorExpansionsService extends ApiBase {
	private static final String EXPANSION_ID_PARAMETER_NAME = "expansionGroupId";
	private static final String EXPANSION_ID_PARAMETER_DESCRIPTION = "Identifier (number) of the requested expansion group. The numbers are given by the \"basicInfo\" service endpoint.";

	/** See {@link PreprocessorExpansionsTransport}. Serves data from the {@link PreprocessorExpansionsIndex} */
	@GET
	@Path("{uniformPath: .*}")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Returns the basic preprocessor information for a file", description = "", tags = "Source Code")
	public PreprocessorExpansionsTransport getBasicInfo(@PathParam("uniformPath") UniformPath uniformPath,
			@QueryParam("t") @Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") UnresolvedCommitDescriptor commit)
			throws StorageException {

		// Both index lookups below use the path with the architecture prefix removed.
		uniformPath = ArchitectureMetricsUtils.removeArchitecturePathPrefix(uniformPath);
		// Computed once and reused for both indexes so that the replacement token indices and the
		// token list come from the same point in history.
		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);

		List<PreprocessorTokenReplacement> replacements = openProjectIndex(PreprocessorExpansionsIndex.class,
				historyAccessOption).getExpansionsForUniformPath(uniformPath);

		// An empty replacement list returns an empty transport whose commit stays null, and the
		// token index is never opened.
		if (replacements.isEmpty()) {
			// the file does not exist, short-cut the response
			return new PreprocessorExpansionsTransport();
		}

		TokenElementInfo tokenElement = openProjectIndex(TokenElementIndex.class, "content",
				historyAccessOption).getValue(uniformPath);
		// The replacements index into this token list, so without it no offsets can be computed.
		if (tokenElement == null) {
			throw new IllegalArgumentException("Cannot find file with path: " + uniformPath);
		}

		// Turns the possibly unresolved option into a concrete branch and timestamp against the
		// expansions index; clients pass this commit back to getExpansion so that group numbers
		// still match.
		HistoryAccessOption resolvedHistoryAccessOption = getProjectStorageSystem().resolveHistoryAccessOptionCached(
				historyAccessOption, PreprocessorExpansionsIndex.class, Optional.empty());
		CommitDescriptor resolvedCommit = new CommitDescriptor(resolvedHistoryAccessOption.getBranchName(),
				resolvedHistoryAccessOption.getTimestamp());

		return generateReplacementRegionsTransport(CollectionUtils.asUnmodifiable(replacements), tokenElement,
				resolvedCommit);
	}

	/** See {@link PreprocessorExpansionsTransport} */
	private static @NonNull PreprocessorExpansionsTransport generateReplacementRegionsTransport(
			UnmodifiableList<PreprocessorTokenReplacement> replacements, TokenElementInfo tokenElement,
			CommitDescriptor commit) {

		UnmodifiableList<IToken> tokens = tokenElement.getTokens();
		PreprocessorExpansionsTransport result = new PreprocessorExpansionsTransport();

		// The group id is the loop index i, the replacement's position in the list returned by the
		// index.
		for (int i = 0; i < replacements.size(); i++) {

			PreprocessorTokenReplacement replacement = replacements.get(i);

			for (int tokenOffset : getOffsetsOfReplacedOriginalTokens(replacement, tokens)) {
				// If two replacements cover the same offset, the later one overwrites the earlier
				// in the HashMap. Example: replacement 0 replacing tokens at offsets 10 and 14
				// yields {10: 0, 14: 0}.
				result.offsetToExpansionGroup.put(tokenOffset, i);
			}

			// Only include replacements get an entry, so this map's keys are a subset of the group
			// ids.
			if (replacement instanceof PreprocessorIncludeTokenReplacement) {
				result.expansionGroupToIncludedPath.put(i,
						((PreprocessorIncludeTokenReplacement) replacement).uniformPathOfIncludedFile);
			}
		}

		result.commit = commit;

		return result;
	}

	/**
	 * Finds all line breaks within text.
	 *
	 * @return list of all indices where line breaks can be found.
	 */
	private static ArrayList<Integer> findLineBreaks(String text) {
		// Returns an empty list for text without line breaks.
		ArrayList<Integer> lineBreakIndices = new ArrayList<>();
		int i = 0;
		while (i != -1) {
			// Searches from i. After a hit, i is moved past the break, so each '\n' is found once;
			// for "a\nb\n" the result is [1, 3].
			i = text.indexOf('\n', i);
			if (i != -1) {
				lineBreakIndices.add(i);
				i++;
			}
		}
		return lineBreakIndices;
	}

	/**
	 * See {@link SinglePreprocessorExpansionTransport}. Serves data from the {@link PreprocessorExpansionsIndex}
	 */
	@GET
	@Path("{uniformPath: .*}/expansions/{" + EXPANSION_ID_PARAMETER_NAME + "}")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Returns a specific token-expansion (i.e., the result of one macro or directive " +
			"expansion/replacement). This service should be called with the commit returned by the preprocessor-expansions " +
			"endpoint to achieve correct results (the file contents might have changed in the meantime).", description = "", tags = "Source Code")
	public SinglePreprocessorExpansionTransport getExpansion(@PathParam("uniformPath") UniformPath uniformPath,
			@QueryParam("t") @Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") UnresolvedCommitDescriptor commit,
			@PathParam(EXPANSION_ID_PARAMETER_NAME) @Parameter(description = EXPANSION_ID_PARAMETER_DESCRIPTION) int expansionGroupId)
			throws StorageException, BadRequestException {

		uniformPath = ArchitectureMetricsUtils.removeArchitecturePathPrefix(uniformPath);
		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);

		List<PreprocessorTokenReplacement> replacements = openProjectIndex(PreprocessorExpansionsIndex.class,
				historyAccessOption).getExpansionsForUniformPath(uniformPath);
		// Unlike getBasicInfo, a file without replacements is a client error here, because no
		// group id can be valid.
		if (replacements.isEmpty()) {
			throw new BadRequestException("Requested a preprocessor expansion group, but the given file has none.");
		}

		TokenElementInfo tokenElement = openProjectIndex(TokenElementIndex.class, "content",
				historyAccessOption).getValue(uniformPath);
		if (tokenElement == null) {
			throw new IllegalArgumentException("Cannot find file with path: " + uniformPath);
		}

		// Rejects negative ids and ids at or beyond the list size. The check runs only after both
		// index reads have succeeded.
		if (!CollectionUtils.isValidIndex(expansionGroupId, replacements)) {
			throw new BadRequestException(
					"Requested expansion group " + expansionGroupId + ", but the file " + uniformPath + " has only " +
							replacements.size() + " expansion groups.");
		}

		PreprocessorTokenReplacement replacement = replacements.get(expansionGroupId);

		// Both lists are filled as output parameters by insertScannerTokens, using the file's
		// language and the re-offset replacement tokens.
		List<Integer> tokenOffsetsAndStyles = new ArrayList<>();
		List<TokenStyle> tokenStyles = new ArrayList<>();

		List<IToken> replacementTokens = generateReplacementTokensWithOffsets(replacement);
		FormattedTokenElementInfo.insertScannerTokens(
				tokenElement.getLanguage(), replacementTokens, tokenOffsetsAndStyles, tokenStyles, Collections.emptyList());

		// Tokens are joined with one space, matching the offsets from
		// generateReplacementTokensWithOffsets. Tokens "FOO", "(", "x" give "FOO ( x" with offsets
		// 0, 4, 6.
		String replacementText = TokenStreamTextUtils.concatTokenTexts(replacement.getReplacementTokens(), " ");

		return new SinglePreprocessorExpansionTransport(replacementText,
				getOffsetsOfReplacedOriginalTokens(replacement, tokenElement.getTokens()),
						tokenOffsetsAndStyles, tokenStyles);
	}

	/**
	 * Returns the offsets of all tokens that were replaced by the given {@link PreprocessorTokenReplacement}. For
	 * tokens that span multiple lines, the returned list will have multiple offsets for the same token.
	 */
	private static List<Integer> getOffsetsOfReplacedOriginalTokens(PreprocessorTokenReplacement replacement,
			UnmodifiableList<IToken> tokens) {
		List<Integer> replacedTokensOffsets = new ArrayList<>();
		// Walks the half-open token range [originalTokensStartIndex, originalTokensEndIndex). An
		// empty range yields an empty list.
		for (int i = replacement.originalTokensStartIndex; i < replacement.originalTokensEndIndex; ++i) {

			IToken expandedToken = tokens.get(i);
			int expandedTokenStartOffset = tokens.get(i).getOffset();
			replacedTokensOffsets.add(tokens.get(i).getOffset());

			// Adds the offset just after each line break inside the token. A token at offset 100
			// with text "x\ny" (break at index 1) contributes 100 and 102.
			for (int indexOfLineBreak : findLineBreaks(expandedToken.getText())) {
				replacedTokensOffsets.add(expandedTokenStartOffset + indexOfLineBreak + 1);
			}
		}
		return replacedTokensOffsets;
	}

	/**
	 * Generates tokens for a {@link PreprocessorTokenReplacement} where the token offsets are as if the replacement
	 * text was a new file. So we can highlight the text range as a source code text.
	 */
	private static List<IToken> generateReplacementTokensWithOffsets(PreprocessorTokenReplacement replacement) {
		List<IToken> replacementTokens = new ArrayList<>();
		// Offsets restart at 0 as if the replacement text were its own file, so they are
		// independent of where the macro appears.
		int offsetInReplacement = 0;

		for (IToken replacementToken : replacement.getReplacementTokens()) {
			String text = replacementToken.getText();
			// Copies type, text and origin id, and only the offset is replaced.
			replacementTokens.add(replacementToken.newToken(replacementToken.getType(), offsetInReplacement, 0,
					text, replacementToken.getOriginId()));
			// The +1 accounts for the single space that concatTokenTexts puts between tokens.
			offsetInReplacement += text.length() + 1;
		}
		return replacementTokens;
	}

	/** Transport of the basic preprocessor information of a file. */
	@ExportToTypeScript
	private static class PreprocessorExpansionsTransport {

		/** Contains the {@link CommitDescriptor} for this resource */
		@JsonProperty("commit")
		private @Nullable CommitDescriptor commit = null;

		/**
		 * Keys are character offsets in the original file, and values are expansion group ids.
		 */
		@JsonProperty("offsetToExpansionGroup")
		private Map<Integer, Integer> offsetToExpansionGroup = new HashMap<>();

		/**
		 * Keys are group ids of include replacements only, and values are the included file's
		 * uniform path.
		 */
		@JsonProperty("expansionGroupToIncludedPath")
		private Map<Integer, String> expansionGroupToIncludedPath = new HashMap<>();
	}

	/** Represents the transport of a single preprocessor token expansion. */
	@ExportToTypeScript
	private static class SinglePreprocessorExpansionTransport {
		@JsonProperty("replacementText")
		private final String replacementText;

		/**
		 * Filled by insertScannerTokens for the replacement text, whose offsets start at 0.
		 */
		@JsonProperty("tokensOffsetsAndStyles")
		private final List<Integer> tokenOffsetsAndStyles;

		@JsonProperty("styles")
		private final List<TokenStyle> styles;

		/**
		 * Character offsets in the original file, as produced by
		 * getOffsetsOfReplacedOriginalTokens.
		 */
		@JsonProperty("offsetsOfReplacedOriginalTokens")
		private final List<Integer> offsetsOfReplacedOriginalTokens;

		/**
		 * The parameter order differs from the field order: the replaced-token offsets come
		 * second.
		 */
		public SinglePreprocessorExpansionTransport(String replacementText,
				List<Integer> offsetsOfReplacedOriginalTokens, List<Integer> tokenOffsetsAndStyles,
				List<TokenStyle> tokenStyles) {
			this.replacementText = replacementText;
			this.offsetsOfReplacedOriginalTokens = offsetsOfReplacedOriginalTokens;
			this.tokenOffsetsAndStyles = tokenOffsetsAndStyles;
			this.styles = tokenStyles;
		}
	}
}
