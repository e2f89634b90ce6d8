package org.solmerio.engine.index.resource;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.ShallowParserException;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.shared.element_details.PartOfTestCodeDetail;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.engine.sourcecode.coverage.TokenElementLineInfo;
import org.solmerio.engine.sourcecode.coverage.volume.CoverableLineUtils;
import org.solmerio.engine.sourcecode.coverage.volume.CoverableStatementUtils;
import org.solmerio.engine.sourcecode.coverage.volume.CoverableVolumeUtils;
import org.solmerio.engine.sourcecode.shallowparser.preprocessor.ctc.LineBasedCtcSkipPragmaFilter;
import org.solmerio.engine.sourcecode.shallowparser.preprocessor.lcov.LcovExclusionFilter;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.region.LineBasedRegion;
import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.solmerio.lib.commons.string.StringUtils;

/** Builder for {@link TokenElementLineInfo}. */
public class TokenElementLineInfoBuilder {

	/** Builds the {@link TokenElementLineInfo} for the element */
	public static TokenElementLineInfo build(TokenElementInfo tokenElementInfo) {
		// May be null. getCoverableEntities treats null as having no coverable entities. The same
		// list is also used for the C++ exclusions below.
		List<ShallowEntity> entities = getShallowEntitiesForLineCoverageCorrection(tokenElementInfo);
		Collection<ShallowEntity> coverableEntities = getCoverableEntities(entities);

		LineOffsetConverter rawLineOffsetConverter = new LineOffsetConverter(tokenElementInfo.getText());
		Function<Integer, Integer> filteredToRawLineConverter = getFilteredToRawLineConverter(tokenElementInfo,
				rawLineOffsetConverter);

		// Coverable lines come from entities of the filtered text and are mapped to raw lines
		// here. The excluded lines are also raw, so the removal below compares lines in the same
		// numbering.
		Set<Integer> rawCoverableLines = getCoverableLines(tokenElementInfo, coverableEntities,
				filteredToRawLineConverter);
		List<Integer> excludedRawLines = getExcludedRawLines(tokenElementInfo, entities, filteredToRawLineConverter);
		CollectionUtils.removeAll(rawCoverableLines, excludedRawLines);

		List<LineBasedRegion> multilineStatements = getMultilineStatements(coverableEntities,
				filteredToRawLineConverter);

		boolean isTestCode = tokenElementInfo.getFirstDetailOfType(PartOfTestCodeDetail.class).isPresent();

		return new TokenElementLineInfo(multilineStatements, rawLineOffsetConverter, rawCoverableLines,
				tokenElementInfo.getLanguage(), excludedRawLines, isTestCode);
	}

	/** Returns the regions for each multiline entity/statement (start-/end-line based). */
	private static @NonNull List<LineBasedRegion> getMultilineStatements(Collection<ShallowEntity> coverableEntities,
			Function<Integer, Integer> filteredToRawLineConverter) {

		List<LineBasedRegion> multiLineRegions = new ArrayList<>();
		for (ShallowEntity entity : coverableEntities) {
			// Synthetic tokens are dropped before taking the first and last token. An entity made
			// only of synthetic tokens spans no real lines and is skipped.
			List<IToken> ownStartTokens = CollectionUtils.filter(entity.ownStartTokens(),
					token -> !token.getType().isSynthetic());
			if (ownStartTokens.isEmpty()) {
				continue;
			}
			// Token line numbers are shifted by one before conversion. The end line gets the same
			// shift, so both ends use the numbering the converter expects.
			int startLine = ownStartTokens.get(0).getLineNumber() + 1;
			IToken lastToken = Objects.requireNonNull(CollectionUtils.getLast(ownStartTokens));
			int endLine = lastToken.getLineNumber() + 1;
			// A trailing string literal can span several lines. The end line is pushed by the
			// literal's additional lines so the region covers all of it.
			if (lastToken.getType() == ETokenType.STRING_LITERAL) {
				String tokenText = lastToken.getText();
				endLine += StringUtils.countLines(tokenText) - 1;
			}

			startLine = filteredToRawLineConverter.apply(startLine);
			endLine = filteredToRawLineConverter.apply(endLine);
			// Equality is checked after mapping to raw lines. Only entities that still span more
			// than one raw line become regions.
			if (startLine == endLine) {
				continue;
			}

			multiLineRegions.add(new LineBasedRegion(startLine, endLine));
		}
		return multiLineRegions;
	}

	/**
	 * Returns a list of shallow entities, that allow for correcting the lines derived from
	 * coverable entities in the token element. These are actual shallow entities, if we
	 * currently preprocess or have language specific coverage correction, otherwise simply the
	 * eagerly converted entities in the token element.
	 */
	public static @Nullable List<ShallowEntity> getShallowEntitiesForLineCoverageCorrection(
			TokenElementInfo elementInfo) {

		// If neither the C++ coverable volume filter nor report-based coverable lines applies, the
		// stored entities are reused. Otherwise the tokens are parsed again at top level.
		if (!CoverableVolumeUtils.useCoverableVolumeFilterForCpp(elementInfo.getUniformPath())
				&& !CoverableVolumeUtils.useCoverableLinesFromCoverageReports(elementInfo.getLanguage())) {
			return elementInfo.getShallowEntitiesWithPreprocessorTokens();
		}

		try {
			return ShallowParserFactory.createParser(elementInfo.getLanguage()).parseTopLevel(elementInfo.getTokens());
		} catch (ShallowParserException e) {
			// A missing parser for the element's language is treated as a programming error, not
			// as a recoverable failure.
			throw new AssertionError("Expecting " + elementInfo.getLanguage() + " parser to be present!", e);
		}
	}

	/**
	 * Given the top level entities this returns a collection of coverable entities. If the
	 * passed collection is null, no coverable entities are returned.
	 */
	private static @NonNull Collection<ShallowEntity> getCoverableEntities(@Nullable List<ShallowEntity> entities) {

		if (entities == null) {
			return Collections.emptyList();
		}

		List<ShallowEntity> shallowEntities = ShallowEntityTraversalUtils.listAllEntities(entities);

		return CoverableStatementUtils.filterNonCoverableStatements(shallowEntities);
	}

	/**
	 * Returns a set of all coverable lines. Filtering might have changed line numbers and, thus, is
	 * taken into account: the coverable entities are derived from the filtered text while this
	 * method is expected to return the lines for the raw text.
	 */
	private static Set<Integer> getCoverableLines(TokenElementInfo elementInfo,
			Collection<ShallowEntity> coverableEntities,
			Function<Integer, Integer> filteredToRawLineConverter) {
		return CollectionUtils.mapToSet(
				CoverableLineUtils.determineLinesFromEntities(elementInfo.getLanguage(), coverableEntities),
				filteredToRawLineConverter);
	}

	/**
	 * Creates and returns the function that converts line numbers in filtered text to raw text.
	 * <p>
	 * This can be used to convert the shallow entity spanned lines, which are based on the
	 * filtered text to raw text line.
	 */
	private static Function<Integer, Integer> getFilteredToRawLineConverter(TokenElementInfo elementInfo,
			LineOffsetConverter rawLineOffsetConverter) {

		// Without filter deletions the filtered and raw texts coincide, so line numbers pass
		// through unchanged.
		if (elementInfo.getFilterDeletions().isEmpty()) {
			return Function.identity();
		}

		LineOffsetConverter filteredLineOffsetConverter = new LineOffsetConverter(elementInfo.getFilteredText());
		StringOffsetTransformer deletionTransformer = new StringOffsetTransformer(elementInfo.getFilterDeletions());
		// Three steps: filtered line to filtered offset, then to the unfiltered offset by undoing
		// the deletions, then to the raw line holding that offset.
		return line -> rawLineOffsetConverter
				.getLine(deletionTransformer.getUnfilteredOffset(filteredLineOffsetConverter.getOffset(line)));
	}

	/**
	 * Returns the raw text lines to exclude from coverage calculations. Only C++ files have
	 * excluded lines.
	 */
	private static @NonNull List<Integer> getExcludedRawLines(TokenElementInfo tokenElementInfo,
			List<ShallowEntity> entities, Function<Integer, Integer> filteredToRawLineConverter) {

		// Only C++ yields excluded lines. Other languages get an empty, modifiable list.
		if (tokenElementInfo.getLanguage() == ELanguage.CPP) {
			return getCppExcludedRawLines(entities, tokenElementInfo.getTokens(), filteredToRawLineConverter);
		}

		return new ArrayList<>();
	}

	/**
	 * Returns the list of raw lines that need to be excluded for a coverage calculation. 
	 * Note the incoming entities are converted to entities spanning filtered lines, while 
	 * the spans for the excluded lines are determined in filtered text. The returned 
	 * lines, however, are raw lines.
	 */
	private static @NonNull List<Integer> getCppExcludedRawLines(Collection<ShallowEntity> coverableEntities,
			List<IToken> tokens, Function<Integer, Integer> filteredToRawLineConverter) {

		LineBasedCtcSkipPragmaFilter coverableLinesCtcFilter = new LineBasedCtcSkipPragmaFilter();
		ShallowEntityTraversalUtils.selectEntities(coverableEntities, coverableLinesCtcFilter);
		Set<Integer> excludedFilteredLines = CollectionUtils.unionSet(coverableLinesCtcFilter.getLinesInCtcSkip(),
				LcovExclusionFilter.computeExcludedLines(tokens, false));
		// Exclusions are found in filtered line numbers and only turned into raw lines at this
		// point.
		return CollectionUtils.map(excludedFilteredLines, filteredToRawLineConverter);
	}
}
