package org.solmerio.engine.index.resource;

import com.melnevo.index.parse_log.EParseLogOrigin;

import eu.galriro.check.framework.preprocessor.IPreprocessor;
import eu.galriro.check.framework.preprocessor.PreprocessorUtils;
import eu.galriro.check.framework.preprocessor.abap.AbapPreprocessor;
import eu.galriro.check.framework.preprocessor.c.CPreprocessingUtils;
import eu.galriro.check.framework.preprocessor.c.IncludedTokens;
import eu.galriro.check.framework.preprocessor.c.MacroDefinition;
import eu.galriro.check.framework.preprocessor.c.ParsedMacroProvider;
import eu.galriro.check.framework.preprocessor.c.PreprocessorTokenReplacement;
import eu.galriro.check.framework.preprocessor.iec61131.Iec61131Preprocessor;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.ShallowParserException;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.shallowparser.util.ParseLogMessage;
import eu.galriro.check.framework.shallowparser.util.ShallowParsingUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.AnalysisStep;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.path_lookup.PathLookupIndex;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.core.trigger.EAnalysisStepParameter;
import org.solmerio.engine.index.resource.reparsing_dependency.ReparseRequiredIndex;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CompilationCommand;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.shared.element_details.HiddenTokenElementDetail;
import org.solmerio.engine.index.shared.element_details.IncludePathDetail;
import org.solmerio.engine.index.shared.element_details.InitialMacroDefinitionsDetail;
import org.solmerio.engine.index.shared.element_details.PrependDirectivesDetail;
import org.solmerio.engine.index.shared.element_details.ProjectModuleTokenElementDetail;
import org.solmerio.engine.index.shared.element_details.TokenElementDetailBase;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.text.filter.base.Deletion;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/**
 * This step (re)parses the source code of files when necessary.
 * <p>
 * On {@code C}, {@code C++}, {@code Objective-C}, and {@code Objective-C++} files, a C preprocessor is applied to the
 * scanned tokens. On {@code ABAP} and {@code IEC61131}, language-specific preprocessors are applied. For all other
 * languages, no preprocessing is performed. If the preprocessed token sequence exceeds the token limit, it is cleared.
 * <p>
 * Parsing is performed only for languages supported by {@link ShallowParserFactory}. Hidden elements are skipped.
 * <p>
 * If parsing produces an incompletely parsed node, a parse-log entry is emitted.
 * <p>
 * Trigger: {@link BasicTokenElementIndex}, {@link CompileCommandIndex}
 */
@AnalysisStep(hints = { EAnalysisStepParameter.MERGE_INPUT_DELTAS })
public class ContentIndexSynchronizer extends AnalysisStepBase {

	private static final Logger LOGGER = LogManager.getLogger();

	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = "content")
	private TokenElementIndex contentIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private TokenElementLineInfoIndex tokenElementLineInfoIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private PathLookupIndex pathLookupIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private PreprocessorExpansionsIndex preprocessorExpansionsIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private MetaIndex metaIndex;

	// Careful! This is the delta of the BasicTokenElementIndex, not the ContentIndex.
	@DeltaSource(BasicTokenElementIndex.class)
	private KeyDelta basicTokenElementDelta;

	@DeltaSource(CompileCommandIndex.class)
	private KeyDelta compileCommandDelta;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private BasicTokenElementIndex basicTokenElementIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private CompileCommandIndex compileCommandIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ReparseRequiredIndex reparseRequiredIndex;

	private FileIncludeLookup includeLookup = null;
	private String globalMacroDefinitions = null;
	// Shared across all files and batches of this step instance. Entries are not cleared between
	// files.
	private final Set<String> nonExistingPaths = ConcurrentHashMap.newKeySet(); // used to optimize the lookup process of include paths.
	private final ConcurrentMap<String, IncludedTokens> cachedTokens = new ConcurrentHashMap<>(); // used to cache
																									// token lists
																									// when resolving
																									// recursive
																									// includes.

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException, ExecutionException {
		// Deletions are applied before changed keys are processed. Only keys actually present in
		// the content index are removed, together with their line infos.
		if (!basicTokenElementDelta.getDeletedKeys().isEmpty()) {
			Set<String> containedKeys = contentIndex.getContainedKeys(basicTokenElementDelta.getDeletedKeysAsStrings());
			ArrayList<String> deletedUniformPaths = new ArrayList<>(containedKeys);
			contentIndex.removeValues(deletedUniformPaths);
			tokenElementLineInfoIndex.removeLineInfos(deletedUniformPaths);
		}

		// Batches may run in parallel, so state shared between them is held in concurrent
		// collections.
		executeInParallelBatches(determineChangedKeys(), this::processBatch);
	}

	private void processBatch(List<String> changedKeys) throws StorageException {
		List<BasicTokenElementInfo> elements = basicTokenElementIndex.getTokenElements(changedKeys);

		List<CompilationCommand> compilationCommands = compileCommandIndex.getCommands(changedKeys);
		PairList<String, TokenElementInfo> values = new PairList<>();

		// elements and compilationCommands are read by position, so both lists must line up index
		// for index with changedKeys. A command entry may be null, and the detail builders accept
		// a null command.
		for (int i = 0; i < changedKeys.size(); i++) {
			BasicTokenElementInfo element = elements.get(i);

			// The supplier defers building the message until debug logging is enabled.
			LOGGER.debug(() -> "Starting to process " + element.getUniformPath());

			// Clear reference used by the index as early as possible
			// since we build TokenElementInfos that have deep allocations on fields of BasicTokenElementInfos.
			elements.set(i, null);

			if (shouldSkipElement(element)) {
				LOGGER.debug(() -> "Skipping " + element.getUniformPath());
			} else {
				String uniformPath = changedKeys.get(i);
				createTokenElementInfo(element, compilationCommands.get(i))
						.ifPresent(tokenElement -> values.add(uniformPath, tokenElement));
				LOGGER.debug(() -> "Finished processing " + element.getUniformPath());
			}
		}
		// Written once per batch. Line infos are derived from exactly the same values.
		contentIndex.setValues(values);
		tokenElementLineInfoIndex.setFromTokenElements(values);
	}

	/** Returns a list of uniform paths for all keys that need to be (re)processed. */
	private List<String> determineChangedKeys() throws StorageException {
		// A set merges keys that appear in both the delta and the reparse sources, so each path is
		// processed once per run.
		Set<String> changedKeys = new HashSet<>(basicTokenElementDelta.getAddedOrChangedKeysAsStrings());
		List<String> otherPathsRequiringReanalysis = new ArrayList<>(
				reparseRequiredIndex.getAdditionalReparsingRequiredPaths(getSchedulingCommit()));

		if (!compileCommandDelta.isEmpty()) {
			otherPathsRequiringReanalysis.addAll(compileCommandDelta.getAllKeysAsStrings());
		}

		if (!otherPathsRequiringReanalysis.isEmpty()) {
			// Paths from the compile-command delta or the reparse index are added only as returned
			// by the basic token element index.
			changedKeys.addAll(basicTokenElementIndex.getContainedUniformPaths(otherPathsRequiringReanalysis));
		}

		// note: transform the set into an arraylist to later use an index (to find the matching compile command).
		return new ArrayList<>(changedKeys);
	}

	/** {@return Whether the given element is a project module} */
	private static boolean isProjectModule(BasicTokenElementInfo element) {
		return element.getFirstDetailOfType(ProjectModuleTokenElementDetail.class).isPresent();
	}

	/** {@return Whether the given element should be skipped} */
	private static boolean shouldSkipElement(BasicTokenElementInfo element) {
		return element.getFirstDetailOfType(HiddenTokenElementDetail.class).isPresent();
	}

	/** Creates a {@link TokenElementInfo} for the given {@link BasicTokenElementInfo}. */
	private Optional<TokenElementInfo> createTokenElementInfo(BasicTokenElementInfo element,
			CompilationCommand compilationCommand) throws StorageException {

		List<Deletion> filterDeletions = element.getFilterDeletions();
		// filter out the whole text of project modules
		if (isProjectModule(element)) {
			// Every character of a project module is filtered out. For a 120-character text this
			// yields Deletion(0, 120), so the scanner sees an empty string and no tokens reach
			// preprocessing or parsing.
			filterDeletions = Collections.singletonList(new Deletion(0, element.getText().length(), false));
		}

		StringOffsetTransformer transformer = new StringOffsetTransformer(filterDeletions);
		String filteredText = transformer.filterString(element.getText());

		List<IToken> tokens;
		try {
			tokens = ScannerUtils.getTokens(filteredText, element.getLanguage(), element.getUniformPath());
			findAndLogScannerErrors(element, tokens);
		} catch (RuntimeException e) {
			// A scanner failure affects only this file: empty content is stored for its path in
			// this batch, and the other files still run.
			LOGGER.error("Severe unexpected error parsing file '{}', returning empty content.",
					element.getUniformPath(), e);
			// empty content is stored for this element
			tokens = new ArrayList<>();
		}

		// a list of element details that will be returned later (not immutable)
		List<TokenElementDetailBase> elementDetails = preExtendElementDetails(element, compilationCommand);
		List<IToken> preprocessedTokens = preprocess(tokens, element, elementDetails);
		Optional<List<ShallowEntity>> entities = parseTokensIfParserAvailable(element, preprocessedTokens);
		// entities is null when no parser exists for the language. The IEC61131 extension receives
		// that null as well.
		elementDetails = postExtendElementDetails(element, elementDetails, entities.orElse(null));

		// The unfiltered text is stored together with the deletions used. For a project module,
		// that is the full-text deletion.
		return Optional.of(new TokenElementInfo(element.getUniformPath(), element.getLanguage(),
				element.getIsFileLanguageSetByUser(), element.getText(), filterDeletions, elementDetails,
				preprocessedTokens, entities.orElse(null)));
	}

	/** Adds the first scanner error to the parse log. */
	private static void findAndLogScannerErrors(BasicTokenElementInfo element, List<IToken> tokens) {
		for (IToken token : tokens) {
			if (token != null && token.getType().isError()) {
				// For an error token type UNTERMINATED_STRING on line 4, the message reads
				// "unterminated string at line 4 [text]".
				String message = token.getType().name().toLowerCase().replace('_', ' ') + " at line "
						+ token.getLineNumber() + " [" + token.getText() + "]";
				LOGGER.info(ShallowParsingUtils.PARSE_LOG_ENTRY_MARKER, new ParseLogMessage(
						EParseLogOrigin.SCANNER.name(), message, element.getUniformPath(), token.getLineNumber() + 1));
				// Only the first scanner error per file is reported.
				break;
			}
		}
	}

	/**
	 * Parses the tokens if the file's language is supported by {@link ShallowParserFactory}.
	 * 
	 * @return A list of {@link ShallowEntity} objects or an empty optional if the file's language is not supported.
	 */
	private static Optional<List<ShallowEntity>> parseTokensIfParserAvailable(BasicTokenElementInfo element,
			List<IToken> preprocessedTokens) {
		if (!ShallowParserFactory.supportsLanguage(element.getLanguage())) {
			return Optional.empty();
		}
		try {
			// parseTopLevel reads the preprocessed tokens, so a list cleared by the token limit is
			// parsed as empty.
			List<ShallowEntity> ast = ShallowParserFactory.createParser(element.getLanguage())
					.parseTopLevel(preprocessedTokens);

			// adds a message to parse log if the parser didn't completely parse the file's content
			ShallowEntity incomplete = ShallowEntityTraversalUtils.findIncompleteEntity(ast);
			if (incomplete != null) {
				LineOffsetConverter lineOffsetConverter = new LineOffsetConverter(element.getText());
				StringOffsetTransformer offsetTransformer = new StringOffsetTransformer(
						element.getFilterDeletions());

				String message = "Incompletely parsed node: " + incomplete.toLocalString();
				// Entity offsets refer to the filtered text. They are mapped back through the
				// filter deletions so the line is computed on the original text.
				int rawStartOffset = offsetTransformer.getUnfilteredOffset(incomplete.getStartOffset());
				int startLine = lineOffsetConverter.getLine(rawStartOffset);
				LOGGER.info(ShallowParsingUtils.PARSE_LOG_ENTRY_MARKER, new ParseLogMessage(
						EParseLogOrigin.PARSER.name(), message, element.getUniformPath(), startLine));
			}

			return Optional.of(ast);
		} catch (ShallowParserException e) {
			// If the assertion does not throw, the method falls through and returns an empty
			// result.
			CCSMAssert.fail("Can not happen, as we checked for language before!");

		} catch (Error | RuntimeException e) {
			// The path is logged before rethrowing so the failing file can be identified. The
			// exception then aborts the whole batch.
			LOGGER.error("Error while parsing " + element.getUniformPath());
			throw e;
		}

		return Optional.empty();
	}

	/** Performs initial element detail extension */
	private List<TokenElementDetailBase> preExtendElementDetails(BasicTokenElementInfo basicElement,
			CompilationCommand compilationCommand) throws StorageException {
		List<TokenElementDetailBase> elementDetails = new ArrayList<>(basicElement.getDetails());

		if (EnumSet.of(ELanguage.CPP, ELanguage.C, ELanguage.OBJECTIVE_C, ELanguage.OBJECTIVE_CPP)
				.contains(basicElement.getLanguage())) {
			loadCPreprocessingInputs();

			IncludePathDetail includePathDetail = buildIncludePathDetail(basicElement, compilationCommand);

			// buildIncludePathDetail may return the element's existing detail, extended. Removing
			// all include-path details first leaves exactly one.
			elementDetails.removeIf(IncludePathDetail.class::isInstance);
			elementDetails.add(includePathDetail);

			// first: prepend directives detail from profile and compile command definitions
			var definitionsDetail = buildPrependDirectivesDetail(basicElement, compilationCommand,
					globalMacroDefinitions);

			// second: preprocess these directives, resulting in the InitialMacroDefinitionsDetail
			var initialMacroDefinitions = buildInitialMacroDefinitionsDetail(basicElement, definitionsDetail,
					includePathDetail.getIncludeSearchPaths(), includeLookup, nonExistingPaths, cachedTokens,
					basicTokenElementIndex);

			// replace any existing details of these kinds
			elementDetails.removeIf(detail -> detail instanceof InitialMacroDefinitionsDetail
					|| detail instanceof PrependDirectivesDetail);

			// the initial macro definitions are needed for later preprocessing
			elementDetails.add(initialMacroDefinitions);

			elementDetails.add(definitionsDetail);
		}

		return elementDetails;
	}

	/**
	 * Takes an existing {@link BasicTokenElementInfo} and extracts or creates a new {@link IncludePathDetail}.
	 */
	public static IncludePathDetail buildIncludePathDetail(BasicTokenElementInfo basicElement,
			CompilationCommand compilationCommand) {
		IncludePathDetail includePathDetail = basicElement.getFirstDetailOfType(IncludePathDetail.class).orElse(null);
		if (includePathDetail == null) {
			// create a new detail and fill it with current path information
			includePathDetail = new IncludePathDetail();
		} else {
			// rare case, unexpected, since "something" already created path-information.
			// keep the existing detail...
			LOGGER.warn("BasicTokenElement already contains IncludePathDetail. That is unexpected. "
					+ basicElement.getUniformPath());
		}
		if (compilationCommand != null) {
			// When the element already had a detail, this adds paths to that same object rather
			// than to a copy.
			includePathDetail.addToPath(compilationCommand.getIncludePathDetail().getIncludeSearchPaths());
		}
		return includePathDetail;
	}

	/**
	 *
	 * Preprocesses the prepend directives of the given element to get the default macro definitions. They will be
	 * stored in an {@link InitialMacroDefinitionsDetail}.
	 *
	 * @param basicElement           The token-element that should be preprocessed.
	 * @param definitionsDetail      The PrependDirectivesDetail containing information about the macros from the
	 *                               profile and compile commands.
	 * @param includePath            A list of locations that should be added as includepath for the preprocessor.
	 * @param includeLookup          A provider for include-lookups, needed to resolve includes in the preprocessor.
	 * @param nonExistingPaths       Set of paths that do not hold existing relative include paths, used for
	 *                               performance optimization.
	 * @param cachedTokens           Cache of included tokens, used for performance optimization.
	 * @param basicTokenElementIndex The BasicTokenElementIndex that will be used to do recursive lookups of tokens
	 *                               during include-handling.
	 * @return The InitialMacroDefinitionsDetail that holds the default macro definitions.
	 */
	public static @NonNull InitialMacroDefinitionsDetail buildInitialMacroDefinitionsDetail(
			BasicTokenElementInfo basicElement, PrependDirectivesDetail definitionsDetail, List<String> includePath,
			FileIncludeLookup includeLookup, Set<String> nonExistingPaths,
			ConcurrentMap<String, IncludedTokens> cachedTokens, BasicTokenElementIndex basicTokenElementIndex) {

		// A fresh, empty macro provider means the result holds only what the prepend directives
		// define. The include path and lookups are used because those directives may themselves
		// include files.
		IndexAwareCPreprocessor preprocessor = new IndexAwareCPreprocessor(new ParsedMacroProvider(), includePath,
				includeLookup, nonExistingPaths, cachedTokens, basicTokenElementIndex, true, true);

		preprocessor.preprocess(basicElement.getUniformPath(), definitionsDetail.getPrependDirectiveTokens());
		List<MacroDefinition> defaultMacros = preprocessor.getCurrentDefines().getAllDefines();
		return new InitialMacroDefinitionsDetail(defaultMacros);
	}

	/**
	 * Creates a {@link PrependDirectivesDetail} from the given {@link BasicTokenElementInfo}, without(!) default macro
	 * expansions.
	 */
	public static PrependDirectivesDetail buildPrependDirectivesDetail(BasicTokenElementInfo basicElement,
			CompilationCommand compilationCommand, String globalMacroDefinitions) {
		Optional<PrependDirectivesDetail> definitionsDetailOptional = basicElement
				.getFirstDetailOfType(PrependDirectivesDetail.class);
		// prepend all available #defines, so that macros from the profile and the compiler get expanded.
		List<IToken> definitionTokens = new ArrayList<>();

		// an existing detail is unexpected and will be replaced
		if (definitionsDetailOptional.isPresent()) {
			LOGGER.warn(
					"BasicTokenElement already contains PrependDirectivesDetail. That is unexpected and the existing directives will be ignored/replaced. {}",
					basicElement.getUniformPath());
		}
		// first add project options:
		definitionTokens.addAll(ScannerUtils.getTokens(globalMacroDefinitions, basicElement.getLanguage(),
				"default defines (analysis profile)"));

		// then add compiler options from the compileCommand:
		if (compilationCommand != null) {
			for (String definition : compilationCommand.getDefinitions()) {
				// Only -D and /D arguments become defines. "-DFOO=1" turns into "#define FOO 1\n"
				// and "/DBAR" into "#define BAR\n". Only the first '=' is replaced, so "-DX=a=b"
				// gives "#define X a=b". Any other argument is ignored.
				if (definition.startsWith("-D") || definition.startsWith("/D")) {
					String value = definition.substring(2);
					if (value.contains("=")) {
						definitionTokens.addAll(ScannerUtils.getTokens("#define " + value.replaceFirst("=", " ") + "\n",
								basicElement.getLanguage(),
								"##compilation database compile command argument##"));
					} else {
						definitionTokens.addAll(ScannerUtils.getTokens("#define " + value + "\n",
								basicElement.getLanguage(),
								"##compilation database compile command argument##"));
					}
				}
			}
		}
		return new PrependDirectivesDetail(definitionTokens);
	}

	/** Performs final element detail extension */
	private List<TokenElementDetailBase> postExtendElementDetails(BasicTokenElementInfo basicElement,
			List<TokenElementDetailBase> elementDetails, List<ShallowEntity> entities) {

		// IEC61131 is the only language whose details are extended after parsing, because the
		// extension needs the parsed entities.
		if (basicElement.getLanguage() == ELanguage.IEC61131) {
			return IEC61131ContentUtils.getAndExtendIecDetails(basicElement.getUniformPath(), elementDetails, entities,
					basicTokenElementIndex);
		}
		return elementDetails;
	}

	/** Performs preprocessing of the given element according to the correct dialect of preprocessor. */
	private List<IToken> preprocess(List<IToken> tokens, BasicTokenElementInfo element,
			List<TokenElementDetailBase> elementDetails) throws StorageException {
		try {
			IPreprocessor preprocessor = null;
			switch (element.getLanguage()) {
			case CPP:
			case C:
			case OBJECTIVE_C:
			case OBJECTIVE_CPP:
				// The cast is valid because the filter keeps only InitialMacroDefinitionsDetail
				// instances.
				var initialMacros = elementDetails.stream().filter(InitialMacroDefinitionsDetail.class::isInstance)
						.findAny().orElseThrow();
				var includePathDetail = elementDetails.stream().filter(IncludePathDetail.class::isInstance).findAny()
						.orElseThrow();
				preprocessor = new IndexAwareCPreprocessor(
						((InitialMacroDefinitionsDetail) initialMacros).definitions,
						((IncludePathDetail) includePathDetail).getIncludeSearchPaths(), includeLookup, nonExistingPaths,
						cachedTokens, basicTokenElementIndex, true, true);
				break;

			case ABAP:
				preprocessor = new AbapPreprocessor();
				break;

			case IEC61131:
				preprocessor = new Iec61131Preprocessor();
				break;

			default:
			}

			// Languages without a preprocessor keep their scanned tokens unchanged, and the token
			// limit is not applied to them.
			if (preprocessor == null) {
				// preprocessing not available for the identified language.
				return tokens;
			}

			return applyPreprocessor(tokens, element, preprocessor);

		} catch (Error | RuntimeException e) {
			LOGGER.error("Error while preprocessing " + element.getUniformPath());
			throw e;
		}

	}

	private List<IToken> applyPreprocessor(List<IToken> tokens, BasicTokenElementInfo element,
			IPreprocessor preprocessor) throws StorageException {

		List<IToken> preprocessedTokens;
		if (preprocessor instanceof IndexAwareCPreprocessor) {
			List<PreprocessorTokenReplacement> replacements = ((IndexAwareCPreprocessor) preprocessor)
					.computeTopLevelReplacements(element.getUniformPath(), tokens);
			preprocessedTokens = CPreprocessingUtils.applyReplacements(replacements, tokens);
			// If the limit is exceeded, the list is cleared in place and true is returned. The
			// empty list is what gets stored and parsed.
			boolean limitExceeded = PreprocessorUtils.clearIfTokenNumberLimitExceeded(preprocessedTokens,
					element.getUniformPath());

			// we only store the replacements, if the preprocessedTokens were not cleared.
			if (!limitExceeded) {
				preprocessorExpansionsIndex.setExpansionsForUniformPath(element.getUniformPath(),
						new ArrayList<>(replacements));
			}
		} else {
			preprocessedTokens = preprocessor.preprocess(element.getUniformPath(), tokens);
			// The result is ignored here because no expansions are kept for non-C preprocessors.
			PreprocessorUtils.clearIfTokenNumberLimitExceeded(preprocessedTokens, element.getUniformPath());
		}
		return preprocessedTokens;
	}

	/**
	 * Initializes the input variables {@link #includeLookup} and {@link #globalMacroDefinitions} if they are
	 * uninitialized. The macro definitions are read from the embedded {@link AnalysisProfile} of the project
	 * configuration stored in the {@link MetaIndex}.
	 */
	private synchronized void loadCPreprocessingInputs() throws StorageException {

		// Loaded lazily on the first C-family file and then kept for the lifetime of this
		// instance.
		if (includeLookup == null) {
			includeLookup = new FileIncludeLookup(pathLookupIndex.createPreloadedLookup());
		}

		// null means "not loaded yet". An empty string means "loaded, no profile defines", so the
		// meta index is not queried again.
		if (globalMacroDefinitions == null) {
			ProjectConfiguration configuration = metaIndex
					.getValue(ProjectConfiguration.class);

			if (configuration == null) {
				// No #define tags will be added
				globalMacroDefinitions = "";
				return;
			}

			// Get the embedded profile
			AnalysisProfile embeddedProfile = configuration.getEmbeddedProfile();

			if (embeddedProfile == null) {
				// No #define tags will be added
				globalMacroDefinitions = "";
				return;
			}

			// Get the macro definitions from the profile
			String predefinedDirectives = embeddedProfile.getOptionValue("Predefined Preprocessor Macros");
			if (predefinedDirectives == null) {
				globalMacroDefinitions = "";
			} else {
				globalMacroDefinitions = predefinedDirectives;
			}
		}
	}
}
