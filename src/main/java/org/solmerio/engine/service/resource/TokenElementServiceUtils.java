/*
 * Loads a file's stored token element for a uniform path and builds the formatted view the content
 * endpoint returns. getFormattedTokenElementInfo first calls retrieveElement, then either renders
 * a Simulink data dictionary as line-based text or optionally pretty-prints the code and passes it
 * to retrieveNonPrettyElementInfo, which adds code links through createFormattedElementInfo and
 * then attaches matching issue and spec-item references. Pretty-printing shifts character offsets,
 * so filter deletions are remapped through a LocationAdjuster, and getPrettyPrintingAdjuster gives
 * other callers the same mapping. The static list of code link provider factories is shared by
 * every call and grows through registerCodeLinkProviderFactory.
 */
package org.solmerio.engine.service.resource;

import com.melnevo.index.issue_reference.IssueReferenceIndex;
import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemIndex;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.ShallowParserException;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.shallowparser.prettyprint.PrettyPrinter;

import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.NotFoundException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.findings.location.LocationAdjuster;
import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.issue_reference.EIssueReferenceType;
import org.solmerio.engine.index.issue_reference.IssueReference;
import org.solmerio.engine.index.resource.EExtendedResourceType;
import org.solmerio.engine.index.resource.ExtendedResourceTypeIndex;
import org.solmerio.engine.index.resource.FormattedTokenElementInfo;
import org.solmerio.engine.index.resource.SimulinkDataDictionaryIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.index.shared.MelnevoIssue.MelnevoIssueId;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.text.filter.base.Deletion;
import org.solmerio.engine.service.resource.code_links.MethodDeclarationLinkProvider;
import org.solmerio.engine.service.resource.code_links.TypeDependencyLinkProvider;
import org.solmerio.engine.service.resource.code_links.VariableDefinitionLinkProvider;
import org.solmerio.lib.commons.error.NeverThrownRuntimeException;
import org.solmerio.lib.commons.factory.IFactory;
import org.solmerio.lib.commons.region.Region;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.simulink.builder.SimulinkDataDictionary;

public class TokenElementServiceUtils {

	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Holds factories rather than provider instances, so each formatting call gets fresh
	 * providers; wrapped in a mutable ArrayList because registerCodeLinkProviderFactory appends to
	 * it after class initialisation.
	 */
	private static final List<IFactory<ICodeLinkProvider, NeverThrownRuntimeException>> CODE_LINK_PROVIDER_FACTORIES;

	static {
		CODE_LINK_PROVIDER_FACTORIES = new ArrayList<>(Arrays.asList(MethodDeclarationLinkProvider::new,
				VariableDefinitionLinkProvider::new,
				TypeDependencyLinkProvider::new));
	}

	/** Returns the content of the element with the given path. */
	public static TokenElementInfo retrieveElement(UniformPath uniformPath, CommitResolvingStorageSystem commitResolvingStorageSystem, HistoryAccessOption historyAccessOption) throws StorageException {
		// Architecture paths carry an extra prefix that the content index does not use, so the
		// prefix is removed before both the index lookup and the log message.
		if (uniformPath.isArchitecturePath()) {
			uniformPath = ArchitectureMetricsUtils.removeArchitecturePathPrefix(uniformPath);
		}
		// The content index is opened for the cleaned path and the given history option, so the
		// same path can resolve to different content at different commits.
		TokenElementIndex index = ResourceServiceUtils.openContentIndex(uniformPath.toString(), historyAccessOption, commitResolvingStorageSystem);
		TokenElementInfo element = index.getValue(uniformPath);
		// A missing element is logged and reported as null rather than an exception; every caller
		// in this class checks for null before using the result.
		if (element == null) {
			LOGGER.error("Content not found for " + uniformPath + " (" + historyAccessOption + ")");
			return null;
		}
		return element;
	}

	public static @Nullable FormattedTokenElementInfo getFormattedTokenElementInfo(CommitResolvingStorageSystem commitResolvingStorageSystem, BiFunction<Class, HistoryAccessOption, IProjectIndex> projectIndexSupplier, HistoryAccessOption historyAccessOption, UniformPath uniformPath, boolean pretty)
			throws StorageException {
		TokenElementInfo tokenElementInfo = retrieveElement(uniformPath, commitResolvingStorageSystem,
				historyAccessOption);
		if (tokenElementInfo == null) {
			return null;
		}
		// The extended resource types are read once here and reused by both branches below, ending
		// up in the returned FormattedTokenElementInfo.
		EnumSet<EExtendedResourceType> extendedResourceTypes = commitResolvingStorageSystem
				.openProjectIndex(ExtendedResourceTypeIndex.class, historyAccessOption)
				.getResourceTypes(uniformPath.toString());
		// A Simulink element that is also flagged as a data dictionary bypasses pretty-printing,
		// code links and issue references entirely, even when pretty is requested.
		if (tokenElementInfo.getLanguage() == ELanguage.SIMULINK && commitResolvingStorageSystem.openProjectIndex(ExtendedResourceTypeIndex.class, historyAccessOption)
				.getResourceTypes(uniformPath.toString()).contains(EExtendedResourceType.SIMULINK_DATA_DICTIONARY)) {
			return buildFormattedElementForSimulinkDataDictionary(tokenElementInfo, commitResolvingStorageSystem,
					historyAccessOption, extendedResourceTypes);
		}
		if (pretty) {
			// Pretty-printing happens before link and issue processing, so providers and
			// references work on the reformatted text and its offsets.
			tokenElementInfo = getPrettyPrintingTokenElementInfo(tokenElementInfo);
		}
		tokenElementInfo.getTokens();
		return retrieveNonPrettyElementInfo(tokenElementInfo, commitResolvingStorageSystem, projectIndexSupplier,
				historyAccessOption, extendedResourceTypes);
	}

	private static TokenElementInfo getPrettyPrintingTokenElementInfo(TokenElementInfo tokenElementInfo) {
		try {
			// Line breaks in the printer output are normalised to "\n" so the new text has uniform
			// line endings before it is re-tokenised.
			String prettyCode = PrettyPrinter.format(tokenElementInfo.getText(),
					tokenElementInfo.getLanguage(), tokenElementInfo.getUniformPath());
			prettyCode = StringUtils.replaceLineBreaks(prettyCode, "\n");
			// createWithLocalPreprocessing rebuilds the element from the pretty text, keeping
			// path, language, user-set language flag and details, while deletions are shifted to
			// the new offsets.
			return TokenElementInfo.createWithLocalPreprocessing(tokenElementInfo.getUniformPath(),
					tokenElementInfo.getLanguage(), tokenElementInfo.getIsFileLanguageSetByUser(),
					prettyCode,
					adjustDeletions(tokenElementInfo.getFilterDeletions(), tokenElementInfo.getText(), prettyCode),
					tokenElementInfo.getDetails());
		} catch (ShallowParserException e) {
			// A parser failure aborts the whole request as an HTTP 500 rather than falling back to
			// the unformatted text.
			throw new InternalServerErrorException("Formatting failed: " + e.getMessage(), e);
		}
	}

	private static FormattedTokenElementInfo buildFormattedElementForSimulinkDataDictionary(TokenElementInfo tokenElementInfo,
																							CommitResolvingStorageSystem commitResolvingStorageSystem,
																							HistoryAccessOption historyAccessOption,
																							EnumSet<EExtendedResourceType> extendedResourceTypes)
			throws StorageException {
		// The dictionary is looked up by the element's own uniform path, which retrieveElement
		// already stripped of any architecture prefix.
		SimulinkDataDictionary dataDictionary = commitResolvingStorageSystem.openProjectIndex(SimulinkDataDictionaryIndex.class,
						historyAccessOption)
				.getDataDictionaryByUniformPath(tokenElementInfo.getUniformPath());
		String text = dataDictionary.buildLineBasedRepresentation();
		// The line-based text is tokenised as ELanguage.LINE so the client sees one token stream
		// per line instead of the original Simulink tokens.
		List<IToken> tokens = ScannerUtils.getTokens(text, ELanguage.LINE, tokenElementInfo.getUniformPath());
		// The rebuilt element has no filter deletions and an empty final list, and its user-set
		// language flag is false, because its text is generated here rather than read from the
		// file.
		TokenElementInfo elementWithTokens = new TokenElementInfo(tokenElementInfo.getUniformPath(), ELanguage.LINE, false,
				text, Collections.emptyList(), tokenElementInfo.getDetails(), tokens, Collections.emptyList());

		return new FormattedTokenElementInfo(elementWithTokens, extendedResourceTypes);
	}

	private static FormattedTokenElementInfo retrieveNonPrettyElementInfo(TokenElementInfo elementInfo, CommitResolvingStorageSystem commitResolvingStorageSystem, BiFunction<Class, HistoryAccessOption, IProjectIndex> projectIndexSupplier,
			HistoryAccessOption historyAccessOption, EnumSet<EExtendedResourceType> extendedResourceTypes) throws StorageException {
		// Code links are added first; issue references are layered onto the same formatted object
		// afterwards.
		FormattedTokenElementInfo formattedTokenElement = createFormattedElementInfo(elementInfo,
				historyAccessOption, commitResolvingStorageSystem, extendedResourceTypes);

		IssueReferenceIndex issueReferenceIndex = (IssueReferenceIndex) projectIndexSupplier.apply(IssueReferenceIndex.class,
				historyAccessOption);
		List<IssueReference> issueReferences = issueReferenceIndex.getValue(elementInfo.getUniformPath());
		// A file without any entry in the issue reference index is returned with code links only.
		if (issueReferences == null) {
			return formattedTokenElement;
		}

		// References are grouped by id so that each id confirmed by an index can pull back all of
		// its occurrences in the file.
		Map<MelnevoIssueId, List<IssueReference>> issueReferencesById = getIssueReferencesById(issueReferences);
		List<IssueReference> matchedIssueReferences = new ArrayList<>();
		// Only ids that the issue or spec-item index actually returns are kept, and distinct()
		// stops an id found more than once from adding its references twice; for example, three
		// references to the same id yield that id once and all three references once.
		for (MelnevoIssueId matchedIssueReferenceId : getIssueReferenceIds(projectIndexSupplier, issueReferences).stream().distinct().toList()) {
			matchedIssueReferences.addAll(issueReferencesById.get(matchedIssueReferenceId));
		}

		formattedTokenElement.addIssueReferencesIntoFormattedTokens(matchedIssueReferences);

		return formattedTokenElement;
	}

	/** Registers a new {@link ICodeLinkProvider} to the global 'content' endpoint. */
	public static void registerCodeLinkProviderFactory(IFactory<ICodeLinkProvider, NeverThrownRuntimeException> factory) {
		// Registration affects every later call of createFormattedElementInfo, since the list is
		// static; it is not synchronised with the loop that reads it.
		CODE_LINK_PROVIDER_FACTORIES.add(factory);
	}

	private static Map<MelnevoIssueId, List<IssueReference>> getIssueReferencesById(
			List<IssueReference> issueReferences) {
		Map<MelnevoIssueId, List<IssueReference>> issueReferencesById = new HashMap<>();
		for (IssueReference issueReference : issueReferences) {
			MelnevoIssueId issueReferenceId = issueReference.getId();
			// computeIfAbsent creates the list on the first occurrence of an id, so later
			// references with the same id are appended to it.
			List<IssueReference> existingIssueReference = issueReferencesById.computeIfAbsent(issueReferenceId,
					key -> new ArrayList<>());
			existingIssueReference.add(issueReference);
			issueReferencesById.put(issueReferenceId, existingIssueReference);
		}
		return issueReferencesById;
	}

	private static List<MelnevoIssueId> getIssueReferenceIds(
			BiFunction<Class, HistoryAccessOption, IProjectIndex> projectIndexSupplier,
			List<IssueReference> issueReferences)
			throws StorageException {
		// References are split by type because plain issues and spec items live in different
		// indexes; references of any other type are dropped.
		List<MelnevoIssueId> issueReferenceIds = issueReferences.stream()
				.filter(issueReference -> issueReference.getType() == EIssueReferenceType.ISSUE)
				.map(IssueReference::getId).collect(
						Collectors.toList());

		List<MelnevoIssueId> requirementReferenceIds = issueReferences.stream()
				.filter(issueReference -> issueReference.getType() == EIssueReferenceType.SPEC_ITEM)
				.map(IssueReference::getId).collect(Collectors.toList());

		// The issue and spec-item indexes are requested with a null history option, unlike the
		// file content, which uses the commit passed in.
		IssueIndex issueIndex = (IssueIndex) projectIndexSupplier.apply(IssueIndex.class, null);
		// Lookups may yield null entries for unknown ids; these are filtered out, so only ids that
		// resolve contribute to the result.
		List<MelnevoIssueId> allIssuesId = new ArrayList<>(
				issueIndex.getIssues(issueReferenceIds).stream().filter(Objects::nonNull).map(MelnevoIssue::getId)
						.toList());

		SpecItemIndex specItemIndex = (SpecItemIndex) projectIndexSupplier.apply(SpecItemIndex.class, null);
		allIssuesId.addAll(specItemIndex.getIssues(requirementReferenceIds).stream().filter(Objects::nonNull)
				.map(MelnevoIssue::getId).toList());
		return allIssuesId;
	}

	/**
	 * Uses all {@link ICodeLinkProvider} attached to this service to return a {@link FormattedTokenElementInfo} that has code links.
	 */
	public static FormattedTokenElementInfo createFormattedElementInfo(TokenElementInfo elementInfo,
																	   HistoryAccessOption historyAccessOption, ProjectStorageSystem projectStorage, Set<EExtendedResourceType> extendedResourceTypes) {
		FormattedTokenElementInfo info = new FormattedTokenElementInfo(elementInfo, extendedResourceTypes);

		// Languages without a shallow parser get no code links, and the element is returned with
		// only its resource types attached.
		if (!ShallowParserFactory.supportsLanguage(elementInfo.getLanguage())) {
			return info;
		}

		for (IFactory<ICodeLinkProvider, NeverThrownRuntimeException> factory : CODE_LINK_PROVIDER_FACTORIES) {
			try {
				// Each provider adds its links directly into the shared info object, so later
				// providers see links added by earlier ones.
				factory.create().registerLinks(info, projectStorage, historyAccessOption);
			} catch (Exception e) {
				LOGGER.error("Exception while computing links for file " + elementInfo.getUniformPath(), e);
			}
		}

		return info;
	}

	private static List<Deletion> adjustDeletions(List<Deletion> filterDeletions, String originalCode,
			String prettyCode) {
		// An empty list is returned as is, which avoids building a LocationAdjuster when nothing
		// needs mapping.
		if (filterDeletions.isEmpty()) {
			return filterDeletions;
		}

		LocationAdjuster adjuster = new LocationAdjuster(originalCode, prettyCode);

		List<Deletion> adjustedDeletions = new ArrayList<>();
		for (Deletion deletion : filterDeletions) {
			// Deletions are half-open, so the end is reduced by one to get the inclusive end the
			// adjuster expects; a deletion [10, 15) is mapped as 10..14.
			Region mappedRegion = adjuster.getAdjustedRegion(deletion.getStartOffset(), deletion.getEndOffset() - 1);
			// A deletion whose text has no counterpart in the pretty code maps to null or an empty
			// region and is dropped rather than kept at stale offsets.
			if (mappedRegion != null && !mappedRegion.isEmpty()) {
				// regions here define positions as closed intervals, while deletions define them
				// as half-open, resulting in additional +1
				adjustedDeletions
						.add(new Deletion(mappedRegion.getStart(), mappedRegion.getEnd() + 1, deletion.isGap()));
			}
		}
		return adjustedDeletions;
	}

	/**
	 * Returns the {@link LocationAdjuster} mapping the non-pretty printed offsets
	 * for the given {@link UniformPath} to their pretty printed counterparts.
	 */
	public static LocationAdjuster getPrettyPrintingAdjuster(UniformPath uniformPath,
			HistoryAccessOption historyAccessOption, ProjectStorageSystem projectStorageSystem) throws StorageException {
		// Unlike retrieveElement, this opens the token element index directly through IndexUtils
		// and reports a missing element as a 404 instead of null.
		TokenElementIndex index = IndexUtils.openTokenElementIndex(projectStorageSystem, historyAccessOption);
		if (uniformPath.isArchitecturePath()) {
			uniformPath = ArchitectureMetricsUtils.removeArchitecturePathPrefix(uniformPath);
		}
		TokenElementInfo elementInfo = index.getValue(uniformPath);
		if (elementInfo == null) {
			throw new NotFoundException("Element " + uniformPath + " has no code or is a directory!");
		}
		String originalCode = elementInfo.getText();
		String prettyCode;
		try {
			// The same format and line-break normalisation as getPrettyPrintingTokenElementInfo is
			// applied, so offsets from this adjuster agree with the pretty text served by the
			// formatted endpoint.
			prettyCode = PrettyPrinter.format(originalCode, elementInfo.getLanguage(), elementInfo.getUniformPath());
			prettyCode = StringUtils.replaceLineBreaks(prettyCode, "\n");
		} catch (ShallowParserException e) {
			throw new InternalServerErrorException("Could not run pretty printer: " + e.getMessage(), e);
		}

		return new LocationAdjuster(originalCode, prettyCode);
	}
}
