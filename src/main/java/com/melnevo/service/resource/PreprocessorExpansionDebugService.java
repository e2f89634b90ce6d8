/*
 * Serves a plain-text HTTP debug report on how the C/C++ preprocessor expands a snippet as if it
 * sat at a given line of a project file. A request loads the file's token element, from either the
 * basic token index or the synchronizer's content index, and builds one preprocessor from initial
 * macros and include paths. These come either from the stored element details or are rebuilt from
 * the compile command and analysis profile. That preprocessor first runs over the file's head
 * lines so its defines accumulate, then expands the snippet while a step logger records each
 * expansion. The input echo, expansion, used macros, includes, errors, optional macro table and
 * step log are then joined into one string.
 */
package com.melnevo.service.resource;

import eu.galriro.check.framework.preprocessor.c.CPreprocessingUtils;
import eu.galriro.check.framework.preprocessor.c.CPreprocessor.PreprocessorUsageInformation;
import eu.galriro.check.framework.preprocessor.c.MacroDefinition;
import eu.galriro.check.framework.preprocessor.c.MacroExpansionStepsLogger;
import eu.galriro.check.framework.preprocessor.c.PreprocessorTokenReplacement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import java.io.StringWriter;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.analyses.LanguageAdjustmentConfiguration;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.core.path_lookup.PathLookupIndex;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.resource.CompileCommandIndex;
import org.solmerio.engine.index.resource.ContentIndexSynchronizer;
import org.solmerio.engine.index.resource.FileIncludeLookup;
import org.solmerio.engine.index.resource.IndexAwareCPreprocessor;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CompilationCommand;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.index.shared.element_details.IncludePathDetail;
import org.solmerio.engine.index.shared.element_details.InitialMacroDefinitionsDetail;
import org.solmerio.engine.index.shared.element_details.PrependDirectivesDetail;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.ValueIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.doc.EServiceType;
import org.solmerio.engine.service.api.doc.ServiceType;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Provides debugging info on a preprocessing operation. This uses our own C/C++
 * preprocessor. We currently only expand top level macro calls, but do not
 * perform any "deeper" expansion.
 */
@ServiceType(EServiceType.DEBUG)
@Path("api/projects/{project}/debug/preprocessor/debug-preprocessor-expansion")
public class PreprocessorExpansionDebugService extends ApiBase {

	private static final Logger LOGGER = LogManager.getLogger();

	public static final String CONTEXT_FILE_PARAMETER = "contextFile";

	public static final String CONTEXT_LINE_PARAMETER = "contextLine";

	public static final String SHOW_DEFINED_MACROS_PARAMETER = "showDefinedMacros";

	public static final String USE_SYNCHRONIZER_OUTPUT_PARAMETER = "useSynchronizerOutput";

	public static final String CODE_PARAMETER = "code";

	/**
	 * Fixed preamble printed just before the raw expansion log, so readers can interpret its
	 * indentation and the degree-sign marks on no_expand tokens.
	 */
	private static final String EXPANSION_STEPS_EXPLANATION = "The following steps explain how the macro call is expanded.\n"
			+ "Each macro expansion is executed in several steps, sometimes requiring to expand " +
			"nested macro calls (we will show this with indentation in the log).\n"
			+ "When starting a macro expansion, we show the current disabling context (list of macro names that "
			+ "will not be expanded). If one of these macro names appears in the expansion (and would be "
			+ "expanded), it is not expanded and the token is marked with a no_expand flag. All no_expand "
			+ "tokens are marked with a \u00b0 in the log.";

	/**
	 * Both preprocessing runs share one preprocessor instance: macros defined while reading the
	 * file up to the context line stay in it and drive the expansion of the snippet.
	 */
	@GET
	@Produces(MediaType.TEXT_PLAIN)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Preprocessor Expansion Debugging", tags = {
			"Debugging" }, description = "Returns debugging information on a preprocessing operation. This uses our own C/C++ preprocessor and only works for languages using this preprocessor. The service "
					+ "first preprocesses all contents of a given file up to a given line (in particular #include and #define directives). Then it preprocesses "
					+ "a given code snippet using all defines gathered during the file preprocessing. The intermediate steps of the preprocessor during this "
					+ "second expansion are returned including information about included/unresolved files and defined/used macros.",



			responses = {
					@ApiResponse(responseCode = "404", description = "Element with the given name does not exist!") })



	public String getDebugRepresentation(

			@QueryParam("t") @Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.", required = false) UnresolvedCommitDescriptor commit,

			@QueryParam(CODE_PARAMETER) @Parameter(description = "The code that will be expanded. If no code is given (default setting) expands the actual source code starting in the given line and ending with the first line ending that is not a line continuation.", required = false) @DefaultValue("") String code,

			@QueryParam(CONTEXT_FILE_PARAMETER) @Parameter(description = "We simulate that the given code is in this file.", required = true) String filename,

			@QueryParam(CONTEXT_LINE_PARAMETER) @Parameter(description = "We simulate that the given code is in this line of the given file. Defaults to first line.", required = false) @DefaultValue("1") int endline,

			@QueryParam(SHOW_DEFINED_MACROS_PARAMETER) @Parameter(description = "Whether to display all macros defined at the given line in the given file. Defaults to false since this is a lot of information.", required = false) @DefaultValue("false") boolean showDefinedMacros,

			@QueryParam(USE_SYNCHRONIZER_OUTPUT_PARAMETER) @Parameter(description = "Whether to use the output from the content synchronizer, that already does preprocessing and parsing. Defaults to false since we might also want to prevent potential bugs from that stage.", required = false) @DefaultValue("false") boolean useSynchronizerOutput)
			throws StorageException {
		// The basic index is opened even when the element comes from the content index, because
		// the preprocessor resolves included files through it.
		BasicTokenElementIndex basicTokenElementIndex = getProjectStorageSystem()
				.openProjectIndex(BasicTokenElementIndex.class, determineHistoryOption(commit));

		BasicTokenElementInfo tokenElement;
		// The content index holds the synchronizer's preprocessed and parsed element; loadElement
		// is generic, so the same lookup and not-found handling serve both indexes.
		if (useSynchronizerOutput) {
			tokenElement = loadElement(filename,
					getProjectStorageSystem().openProjectIndex(TokenElementIndex.class, "content",
							determineHistoryOption(commit)));
		} else {
			tokenElement = loadElement(filename, basicTokenElementIndex);
		}
		IndexAwareCPreprocessor preprocessor = createPreprocessor(tokenElement, commit, basicTokenElementIndex,
				useSynchronizerOutput);

		// In order for the defines to be resolved, it is necessary to preprocess the file until given line
		PreprocessorUsageInformation usageInfoFromFileContent = loadDefinesIn(preprocessor, tokenElement, endline);

		// With the default empty code, the snippet is taken from the file itself, including any
		// backslash-continued lines that follow.
		if (code.isEmpty()) {
			code = determinePreprocessorCodeInLine(endline, tokenElement);
		}

		// A context line of zero or less leaves the snippet empty, so nothing is expanded and the
		// input echo shows empty code.
		List<IToken> queryCode = Collections.emptyList();
		if (endline > 0) {
			// Prepend line breaks so that the code tokens are located in the given line
			queryCode = ScannerUtils.getTokens(StringUtils.repeat("\n", endline - 1) + code, tokenElement.getLanguage(),
					tokenElement.getUniformPath());
		}
		StringWriter stringWriter = new StringWriter();
		// The logger is installed only after the file run in loadDefinesIn, so the captured log
		// covers the snippet expansion alone.
		preprocessor.setExpansionStepsLogger(new MacroExpansionStepsLogger(stringWriter));
		List<PreprocessorTokenReplacement> replacements = preprocessor
				.computeTopLevelReplacements(tokenElement.getUniformPath(), queryCode);
		// Read after computeTopLevelReplacements returns, when every step has been written to the
		// writer.
		String expansionLog = stringWriter.toString();
		// The report lists the input section first, then the output section built from both
		// preprocessing runs.
		return generateInputRepresentation(tokenElement.getUniformPath(), endline,
				determineHistoryOption(commit), queryCode) +
				generateOutputRepresentation(showDefinedMacros, preprocessor, usageInfoFromFileContent, queryCode,
						replacements, expansionLog);
	}

	/** Creates a preprocessor for the given element, optionally using the details stored by the synchronizer. */
	private IndexAwareCPreprocessor createPreprocessor(BasicTokenElementInfo tokenElement,
													   UnresolvedCommitDescriptor commit,
													   BasicTokenElementIndex basicTokenElementIndex,
													   boolean useSynchronizerOutput) throws StorageException {
		// The include lookup resolves include paths against the project's path index at the same
		// commit as the element.
		PathLookupIndex pathLookupIndex = getProjectStorageSystem().openProjectIndex(PathLookupIndex.class, determineHistoryOption(commit));
		FileIncludeLookup includeLookup = new FileIncludeLookup(pathLookupIndex);

		InitialMacroDefinitionsDetail initialMacroDefinitionsDetail;
		IncludePathDetail includePathDetail;
		// Stored details are used when present; a missing detail falls back to an empty include
		// path list or an empty list of initial definitions.
		if (useSynchronizerOutput) {
			includePathDetail = tokenElement.getFirstDetailOfType(IncludePathDetail.class)
					.orElse(new IncludePathDetail());
			initialMacroDefinitionsDetail = tokenElement.getFirstDetailOfType(InitialMacroDefinitionsDetail.class)
					.orElse(new InitialMacroDefinitionsDetail(Collections.emptyList()));
		} else {
			// Without synchronizer output, the details are rebuilt through the same
			// ContentIndexSynchronizer builders: prepend directives from the compile command plus
			// the profile's predefined macros, then include paths, then initial macros derived
			// from those directives.
			CompilationCommand compilationCommand = loadCompilationCommand(commit, tokenElement);
			PrependDirectivesDetail definitionsDetail = ContentIndexSynchronizer.buildPrependDirectivesDetail(
					tokenElement, compilationCommand,
					getDefaultDefinitionsFromAnalysisProfile(serviceInfo.getPrimaryPublicId()));
			includePathDetail = ContentIndexSynchronizer
					.buildIncludePathDetail(tokenElement, compilationCommand);
			initialMacroDefinitionsDetail = ContentIndexSynchronizer.buildInitialMacroDefinitionsDetail(tokenElement,
					definitionsDetail, includePathDetail.getIncludeSearchPaths(), includeLookup, new HashSet<>(),
					new ConcurrentHashMap<>(), basicTokenElementIndex);
		}
		// The include set and the concurrent map are created fresh for every request, so nothing
		// carries over between calls.
		return new IndexAwareCPreprocessor(initialMacroDefinitionsDetail.definitions, includePathDetail.getIncludeSearchPaths(), includeLookup, new HashSet<>(),
				new ConcurrentHashMap<>(), basicTokenElementIndex, true, true);
	}

	private CompilationCommand loadCompilationCommand(UnresolvedCommitDescriptor commit, BasicTokenElementInfo tokenElement) throws StorageException {
		// Only one path is requested, so the first entry of the returned list is the command for
		// this element.
		CompilationCommand compilationCommand = openProjectIndex(CompileCommandIndex.class,
				determineHistoryOption(commit)).getCommands(Collections.singletonList(tokenElement.getUniformPath())).get(0);
		// A missing command, or one without definitions, is replaced by an empty command, so
		// callers never receive null.
		if (compilationCommand == null || compilationCommand.getDefinitions() == null) {
			return new CompilationCommand(new IncludePathDetail(), Collections.emptyList());
		}
		return compilationCommand;
	}

	/**
	 * Collects lines starting at zero-based list index endline and stops after the first line not
	 * ending in a backslash. For example, with lines "#define A \", "  1", "x" and start index 0,
	 * it returns the first two lines, each followed by "\n". A start index past the end yields "".
	 */
	private static String determinePreprocessorCodeInLine(int endline, BasicTokenElementInfo tokenElement) {
		List<String> lines = StringUtils.splitLinesAsList(tokenElement.getText());
		StringBuilder code = new StringBuilder();
		for (int i = endline; i < lines.size(); i++) {
			code.append(lines.get(i));
			code.append("\n");
			if (!lines.get(i).endsWith("\\")) {
				break;
			}
		}
		return code.toString();
	}

	/**
	 * Output order: expansion and usage tables, error section, macro table or hint, then the
	 * explanation and step log.
	 */
	private static String generateOutputRepresentation(boolean showDefinedMacros, IndexAwareCPreprocessor preprocessor,
			PreprocessorUsageInformation usageInfoFromFileContent, List<IToken> queryCode,
			List<PreprocessorTokenReplacement> replacements, String expansionLog) {
		String representation = generateBasicRepresentation(queryCode, replacements, usageInfoFromFileContent);

		StringBuilder builder = new StringBuilder();
		builder.append(generateErrorRepresentation(replacements));
		builder.append("\nall known macros:\n");
		if (showDefinedMacros) {
			// The defines are copied into a HashSet because appendMacrosTable takes a Set;
			// sortMacros then imposes a stable order.
			appendMacrosTable(new HashSet<>(preprocessor.getCurrentDefines().getAllDefines()), builder);
		} else {
			builder.append("-- omitted -- use url parameter &showDefinedMacros=true to show them");
		}
		representation += builder.toString();

		representation += "\n\n" + EXPANSION_STEPS_EXPLANATION + "\n\nExpansion steps:\n" + expansionLog;

		return representation;
	}

	/**
	 * Only replacements with a non-null error message contribute, one message per line; with none,
	 * a fixed no-errors sentence is returned instead.
	 */
	private static String generateErrorRepresentation(List<PreprocessorTokenReplacement> replacements) {
		StringBuilder errors = new StringBuilder();
		for (PreprocessorTokenReplacement replacement : replacements) {
			if (replacement.errorMessage != null) {
				errors.append(replacement.errorMessage);
				errors.append("\n");
			}
		}
		if (errors.length() == 0) {
			return "\nNo errors encountered during preprocessing of the given code\n";
		}
		return "\nErrors encountered during preprocessing of the given code:\n" + errors.toString() + "\n";
	}

	/**
	 * Tokens are joined with single spaces, so the echoed code shows the scanned tokens, not the
	 * original spacing.
	 */
	private static String generateInputRepresentation(String uniformPath,
													  int endline,
													  HistoryAccessOption determineHistoryOption,
													  List<IToken> code) {
		String representation = "";
		representation += "Input ------------------------\n";
		representation += "uniform path: " + uniformPath + "\n";
		representation += "contextLine: " + endline + "\n";
		representation += "commit: " + determineHistoryOption.toString() + "\n";
		String codeText = TokenStreamTextUtils.concatTokenTexts(code, " ");
		representation += "code: " + codeText + "\n";
		// A snippet whose first token starts with a double quote was scanned as a string literal,
		// which points to a query string that was encoded wrongly.
		if (codeText.startsWith("\"")) {
			representation += "\tAttention: your code starts with an \", and is scanned as a string. Maybe an "
					+ "URL encoding error?";
		}
		return representation;
	}

	private String getDefaultDefinitionsFromAnalysisProfile(PublicProjectId projectId)
			throws StorageException {
		// Only the project's embedded profile is consulted; without one there are no default
		// definitions.
		AnalysisProfile embeddedProfile =
				openProjectIndex(MetaIndex.class, null).getValue(ProjectConfiguration.class).getEmbeddedProfile();
		if (embeddedProfile == null) {
			return "";
		}

		// A missing option is mapped to "" below, so the directive builder always receives a
		// non-null string.
		String predefinedMacros = embeddedProfile.getOptionValue("Predefined Preprocessor Macros");

		// The directives are scanned in the language of each element when its details are built.
		return predefinedMacros == null ? "" : predefinedMacros;
	}

	/**
	 * Builds the expansion line and the usage tables for the snippet run.
	 */
	private static String generateBasicRepresentation(List<IToken> code,
													  List<PreprocessorTokenReplacement> replacements,
													  PreprocessorUsageInformation usageInfoFromFileContent) {
		StringBuilder sb = new StringBuilder();
		sb.append("\nOutput ------------------------\n");
		// Here we show the expansion without the error message
		sb.append("expansion: " +
				TokenStreamTextUtils.concatTokenTexts(CPreprocessingUtils.applyReplacements(replacements, code), " ") +
				"\n");

		// Only include information is merged from the file run, while full usage is merged from
		// each snippet replacement. The macro tables therefore list macros the snippet used, but
		// the include lists cover both runs.
		PreprocessorUsageInformation preprocessorUsage = new PreprocessorUsageInformation();
		preprocessorUsage.addIncludeInfoFrom(usageInfoFromFileContent);
		for (PreprocessorTokenReplacement replacement : replacements) {
			preprocessorUsage.addFrom(replacement.preprocessorUsageInformation);
		}

		// Show macros used in the commands
		sb.append("\nused macros (isDefined):\n");
		appendMacrosTable(preprocessorUsage.getDefinitionDependencyMacros(), sb);

		sb.append("\nused macros (content):\n");
		appendMacrosTable(preprocessorUsage.getContentDependencyMacros(), sb);

		// Show includes used in the commands
		sb.append("\nincluded files:\n");
		// Paths are sorted so repeated requests produce identical, diffable output.
		for (String include : CollectionUtils.sort(preprocessorUsage.getIncludedUniformPaths())) {
			sb.append("\t" + include + "\n");
		}
		sb.append("\nunresolved includes:\n");
		for (String include : CollectionUtils.sort(preprocessorUsage.getUnresolvedIncludePaths())) {
			sb.append("\t" + include + "\n");
		}

		return sb.toString();
	}

	/**
	 * Prints one aligned row per macro: location column, name column, then the definition text.
	 */
	private static void appendMacrosTable(Set<MacroDefinition> macros, StringBuilder sb) {
		// Column widths are the longest name and the longest location string. The location column
		// is never narrower than the default-defines label; an empty set gives a name width of 0.
		int maxNameLength = macros.stream().map(macro -> macro.macroName.length()).max(Integer::compareTo)
				.orElse(0);
		int maxLocationLength = Math.max("default defines (analysis profile)".length(),
				macros.stream().map(macro -> macro.macroDeclarationLocation).filter(Objects::nonNull)
						.map(location -> location.toLocationString().length()).max(Integer::compareTo)
						.orElse(0));
		for (MacroDefinition macro : sortMacros(macros)) {
			// Macros without a declaration location are printed under the default-defines label.
			if (macro.macroDeclarationLocation == null) {
				sb.append(fillWithSpaces("default defines (analysis profile)",
						maxLocationLength) + "  ");
			} else {
				sb.append(fillWithSpaces(macro.macroDeclarationLocation.toString(), maxLocationLength) + "  ");
			}
			sb.append(fillWithSpaces(macro.macroName, maxNameLength) + "  " + macro.toString() + "\n");
		}
	}

	private static @NonNull List<MacroDefinition> sortMacros(Set<MacroDefinition> macros) {
		Function<TextRegionLocation, Integer> mapDefaultToEmpty = loc -> {
			if (loc.getUniformPath().equals("default defines (analysis profile)")) {
				return 0;
			}
			return 1;
		};
		Comparator<TextRegionLocation> locationComparator = Comparator
				.nullsFirst(
						Comparator.comparing(mapDefaultToEmpty)
						.thenComparing(TextRegionLocation::getUniformPath)
						.thenComparing(TextRegionLocation::getRawStartLine));
		return CollectionUtils.sort(macros,
				Comparator.comparing(macro -> macro.macroDeclarationLocation, locationComparator));
	}

	/** Pads the given string with spaces. */
	private static String fillWithSpaces(String string, int length) {
		return string + CPreprocessingUtils.getFillerSpaces(string, length);
	}

	/**
	 * Preprocesses the first endline lines of the file. The main effect is the defines this leaves
	 * in the preprocessor for the following snippet run.
	 */
	private static PreprocessorUsageInformation loadDefinesIn(IndexAwareCPreprocessor preprocessor,
															  BasicTokenElementInfo basicTokenElementInfo,
															  int endline) {
		List<PreprocessorTokenReplacement> replacements = preprocessor.computeTopLevelReplacements(
				basicTokenElementInfo.getUniformPath(),
				ScannerUtils.getTokens(
						StringUtils.retainHeadLines(basicTokenElementInfo.getText(), endline),
						 basicTokenElementInfo.getLanguage(),
						basicTokenElementInfo.getUniformPath()));

		// Only consider the usage information found during this preprocessing run.
		PreprocessorUsageInformation preprocessorUsage = new PreprocessorUsageInformation();
		for (PreprocessorTokenReplacement replacement : replacements) {
			preprocessorUsage.addFrom(replacement.preprocessorUsageInformation);
		}
		return preprocessorUsage;
	}

	/**
	 * Loads the element identified by the given uniform path from the index. If it doesn't exist, a
	 * {@link NotFoundException} is thrown.
	 */
	private static <T extends BasicTokenElementInfo> T loadElement(String uniformPath, ValueIndexBase<T> index) throws
			StorageException {
		// The cleaned path is used both for the lookup and in the not-found message, so the
		// message shows the path that was actually searched.
		uniformPath = UniformPathUtils.cleanPath(uniformPath);
		T element = index.getValue(uniformPath);
		if (element == null) {
			throw new NotFoundException("No element of name " + uniformPath + " found!");
		}
		return element;
	}
}
