// Stand-in for the check framework's C preprocessor (maker's engine, not served): includes, macros, conditionals.
package eu.galriro.check.framework.preprocessor.c;

import eu.galriro.check.framework.preprocessor.IPreprocessor;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;

/**
 * C preprocessor over scanner tokens (where each directive is one token). It computes replacements: directives and
 * inactive conditional branches are replaced by nothing, resolved includes by the preprocessed tokens of the
 * included file (or nothing, if included code is dropped), and macro uses by their expansion. Includes are resolved
 * by {@link #resolveIncludedTokens(String, IncludeDirective)}, which resolves none here.
 */
public class CPreprocessor implements IPreprocessor {

	/** Matches an include directive; group 1 is the name part with its quotes or angle brackets. */
	public static final Pattern INCLUDE_PATTERN = Pattern.compile("^\\s*#\\s*include(?:_next)?\\s*(.*?)\\s*$",
			Pattern.DOTALL);

	/** Splits a directive into its name and the rest. */
	private static final Pattern DIRECTIVE_PATTERN = Pattern.compile("(?s)^\\s*#\\s*([A-Za-z_]*)(.*)$");

	/** Comments within directives. */
	private static final Pattern COMMENT_PATTERN = Pattern.compile("(?s)//[^\\n]*|/\\*.*?\\*/");

	/** Includes nested deeper than this are not followed. */
	private static final int MAX_INCLUDE_DEPTH = 64;

	private final ParsedMacroProvider macros;

	private final boolean dropSourceCodeFromIncludedFiles;

	private final boolean disallowRepeatedIncludes;

	private final Set<String> includedPaths = new HashSet<>();

	private MacroExpansionStepsLogger expansionStepsLogger;

	/**
	 * Constructor. The macro provider holds the current definitions and is changed by the directives.
	 * dropSourceCodeFromIncludedFiles: included files only contribute their macros, not their tokens;
	 * disallowRepeatedIncludes: each file is included at most once.
	 */
	public CPreprocessor(ParsedMacroProvider macroProvider, boolean dropSourceCodeFromIncludedFiles,
			boolean disallowRepeatedIncludes) {
		this.macros = macroProvider;
		this.dropSourceCodeFromIncludedFiles = dropSourceCodeFromIncludedFiles;
		this.disallowRepeatedIncludes = disallowRepeatedIncludes;
	}

	/** Returns the macros defined at the current state of preprocessing. */
	public ParsedMacroProvider getCurrentDefines() {
		return macros;
	}

	/** Sets the logger for the steps of macro expansion. */
	public void setExpansionStepsLogger(MacroExpansionStepsLogger expansionStepsLogger) {
		this.expansionStepsLogger = expansionStepsLogger;
	}

	/** Returns the tokens of the file included by the directive; {@link IncludedTokens#empty()} if unresolved. */
	protected IncludedTokens resolveIncludedTokens(String includingUniformPath, IncludeDirective includeDirective) {
		return IncludedTokens.empty();
	}

	@Override
	public List<IToken> preprocess(String uniformPath, List<IToken> tokens) {
		return CPreprocessingUtils.applyReplacements(computeTopLevelReplacements(uniformPath, tokens), tokens);
	}

	/** Returns the replacements for the tokens of the file with the given uniform path, ordered by position. */
	public List<PreprocessorTokenReplacement> computeTopLevelReplacements(String uniformPath, List<IToken> tokens) {
		return computeReplacements(uniformPath, tokens, 0);
	}

	/** Whether the token is an #include (or #include_next) directive. */
	public static boolean isIncludeDirectiveToken(IToken token) {
		return token.getType() == ETokenType.PREPROCESSOR_INCLUDE;
	}

	/** Returns the name in "name" or &lt;name&gt; form from the tokens of an include directive's name part. */
	public static Optional<String> extractIncludedNameWithoutMacroExpansion(List<IToken> nameTokens) {
		if (nameTokens.isEmpty()) {
			return Optional.empty();
		}
		IToken first = nameTokens.get(0);
		if (first.getType() == ETokenType.STRING_LITERAL && first.getText().length() >= 2) {
			return Optional.of(first.getText().substring(1, first.getText().length() - 1));
		}
		if (first.getType() != ETokenType.LT) {
			return Optional.empty();
		}
		StringBuilder name = new StringBuilder();
		for (int i = 1; i < nameTokens.size(); i++) {
			IToken token = nameTokens.get(i);
			if (token.getType() == ETokenType.GT) {
				return Optional.of(name.toString());
			}
			if (i > 1 && nameTokens.get(i - 1).getEndOffset() + 1 < token.getOffset()) {
				name.append(' ');
			}
			name.append(token.getText());
		}
		return Optional.empty();
	}

	private List<PreprocessorTokenReplacement> computeReplacements(String uniformPath, List<IToken> tokens,
			int depth) {
		List<PreprocessorTokenReplacement> result = new ArrayList<>();
		Deque<Condition> conditions = new ArrayDeque<>();
		int i = 0;
		while (i < tokens.size()) {
			IToken token = tokens.get(i);
			ETokenType type = token.getType();
			if (type == ETokenType.PREPROCESSOR_DIRECTIVE || type == ETokenType.PREPROCESSOR_INCLUDE) {
				result.add(processDirective(uniformPath, token, i, conditions, depth));
				i++;
			} else if (!isActive(conditions)) {
				int end = i;
				while (end < tokens.size() && tokens.get(end).getType() != ETokenType.PREPROCESSOR_DIRECTIVE
						&& tokens.get(end).getType() != ETokenType.PREPROCESSOR_INCLUDE) {
					end++;
				}
				result.add(new PreprocessorTokenReplacement(i, end, List.of(), null,
						new PreprocessorUsageInformation()));
				i = end;
			} else {
				PreprocessorUsageInformation usage = new PreprocessorUsageInformation();
				Expansion expansion = expand(tokens, i, new HashSet<>(), usage);
				if (expansion == null) {
					i++;
				} else {
					result.add(new PreprocessorTokenReplacement(i, expansion.end, expansion.tokens, null, usage));
					i = expansion.end;
				}
			}
		}
		return result;
	}

	private PreprocessorTokenReplacement processDirective(String uniformPath, IToken token, int index,
			Deque<Condition> conditions, int depth) {
		String text = COMMENT_PATTERN.matcher(CPreprocessingUtils.replaceLineContinuationChars(token.getText()))
				.replaceAll(" ");
		Matcher matcher = DIRECTIVE_PATTERN.matcher(text);
		PreprocessorUsageInformation usage = new PreprocessorUsageInformation();
		String name = matcher.matches() ? matcher.group(1) : "";
		String rest = matcher.matches() ? matcher.group(2) : "";
		String error = null;
		boolean parentActive = isActive(conditions);
		switch (name) {
		case "ifdef", "ifndef" -> {
			MacroDefinition macro = macros.get(rest.strip().split("\\s+")[0]);
			if (macro != null) {
				usage.definitionDependencyMacros.add(macro);
			}
			boolean condition = (macro != null) == name.equals("ifdef");
			conditions.push(new Condition(parentActive, parentActive && condition));
		}
		case "if" -> conditions.push(new Condition(parentActive, parentActive && evaluate(rest, usage) != 0));
		case "elif", "else" -> {
			Condition condition = conditions.peek();
			if (condition == null) {
				error = "#" + name + " without #if in " + uniformPath + " at line " + (token.getLineNumber() + 1);
			} else if (condition.taken) {
				condition.active = false;
			} else {
				condition.active = condition.parentActive && (name.equals("else") || evaluate(rest, usage) != 0);
				condition.taken = condition.active;
			}
		}
		case "endif" -> {
			if (conditions.isEmpty()) {
				error = "#endif without #if in " + uniformPath + " at line " + (token.getLineNumber() + 1);
			} else {
				conditions.pop();
			}
		}
		default -> {
			if (parentActive) {
				return processActiveDirective(uniformPath, token, index, name, rest, usage, depth);
			}
		}
		}
		return new PreprocessorTokenReplacement(index, index + 1, List.of(), error, usage);
	}

	private PreprocessorTokenReplacement processActiveDirective(String uniformPath, IToken token, int index,
			String name, String rest, PreprocessorUsageInformation usage, int depth) {
		String error = null;
		switch (name) {
		case "define" -> {
			MacroDefinition definition = MacroDefinition.parse(rest, location(uniformPath, token));
			if (definition == null) {
				error = "Invalid macro definition in " + uniformPath + ": " + token.getText();
			} else {
				macros.define(definition);
			}
		}
		case "undef" -> macros.undefine(rest.strip().split("\\s+")[0]);
		case "include", "include_next" -> {
			return processInclude(uniformPath, token, index, name.equals("include_next"), rest, usage, depth);
		}
		case "error" -> error = "#error" + rest.stripTrailing();
		default -> {
			// #pragma, #line, #warning and unknown directives are dropped
		}
		}
		return new PreprocessorTokenReplacement(index, index + 1, List.of(), error, usage);
	}

	private PreprocessorTokenReplacement processInclude(String uniformPath, IToken token, int index,
			boolean includeNext, String rest, PreprocessorUsageInformation usage, int depth) {
		Optional<IncludeDirective> directive = IncludeDirective.createFromToken(token);
		if (directive.isEmpty()) {
			// the name may be given by a macro
			List<IToken> nameTokens = rescan(CPreprocessingUtils.scanMacroContent(rest, ELanguage.CPP),
					new HashSet<>(), usage);
			directive = extractIncludedNameWithoutMacroExpansion(nameTokens).map(includedName -> new IncludeDirective(
					includedName, nameTokens.get(0).getType() == ETokenType.STRING_LITERAL, includeNext));
		}
		if (directive.isEmpty()) {
			return new PreprocessorTokenReplacement(index, index + 1, List.of(),
					"Cannot determine the included file of " + token.getText(), usage);
		}
		IncludedTokens included = depth < MAX_INCLUDE_DEPTH ? resolveIncludedTokens(uniformPath, directive.get())
				: IncludedTokens.empty();
		if (included == null || included.isEmpty()) {
			usage.unresolvedIncludePaths.add(directive.get().getIncludedFilePath());
			return new PreprocessorTokenReplacement(index, index + 1, List.of(), null, usage);
		}
		usage.includedUniformPaths.add(included.getUniformPath());
		if (disallowRepeatedIncludes && !includedPaths.add(included.getUniformPath())) {
			return new PreprocessorIncludeTokenReplacement(index, index + 1, List.of(), usage,
					included.getUniformPath(), included.isVisible());
		}
		List<PreprocessorTokenReplacement> nested = computeReplacements(included.getUniformPath(),
				included.getTokens(), depth + 1);
		for (PreprocessorTokenReplacement replacement : nested) {
			usage.addFrom(replacement.preprocessorUsageInformation);
		}
		List<IToken> replacementTokens = List.of();
		if (!dropSourceCodeFromIncludedFiles) {
			replacementTokens = CPreprocessingUtils.applyReplacements(nested, included.getTokens());
		}
		return new PreprocessorIncludeTokenReplacement(index, index + 1, replacementTokens, usage,
				included.getUniformPath(), included.isVisible());
	}

	private static TextRegionLocation location(String uniformPath, IToken token) {
		int lines = (int) token.getText().chars().filter(c -> c == '\n').count();
		return new TextRegionLocation(uniformPath, token.getOffset(), token.getEndOffset(), token.getLineNumber() + 1,
				token.getLineNumber() + 1 + lines);
	}

	private static boolean isActive(Deque<Condition> conditions) {
		return conditions.isEmpty() || conditions.peek().active;
	}

	/**
	 * Expands the macro used at the given index, unless it is hidden (being expanded already) or a function-like
	 * macro without arguments. Returns null if there is nothing to expand.
	 */
	private Expansion expand(List<IToken> tokens, int index, Set<String> hidden, PreprocessorUsageInformation usage) {
		IToken use = tokens.get(index);
		if (use.getType() != ETokenType.IDENTIFIER || hidden.contains(use.getText())) {
			return null;
		}
		MacroDefinition macro = macros.get(use.getText());
		if (macro == null) {
			return null;
		}
		int end = index + 1;
		List<IToken> body = retarget(CPreprocessingUtils.scanMacroContent(macro.body, ELanguage.CPP), use);
		if (macro.isFunctionMacro) {
			if (end >= tokens.size() || tokens.get(end).getType() != ETokenType.LPAREN) {
				return null;
			}
			List<List<IToken>> arguments = new ArrayList<>();
			end = collectArguments(tokens, end, arguments);
			if (end < 0) {
				return null;
			}
			body = substitute(macro, body, arguments, use);
		}
		usage.contentDependencyMacros.add(macro);
		Set<String> innerHidden = new HashSet<>(hidden);
		innerHidden.add(macro.macroName);
		List<IToken> result = rescan(body, innerHidden, usage);
		if (expansionStepsLogger != null) {
			expansionStepsLogger.log("Expanded " + macro + " at line " + (use.getLineNumber() + 1) + " to: "
					+ String.join(" ", result.stream().map(IToken::getText).toList()));
		}
		return new Expansion(end, result);
	}

	/** Expands the macros within the tokens. */
	private List<IToken> rescan(List<IToken> tokens, Set<String> hidden, PreprocessorUsageInformation usage) {
		List<IToken> result = new ArrayList<>();
		int i = 0;
		while (i < tokens.size()) {
			Expansion expansion = expand(tokens, i, hidden, usage);
			if (expansion == null) {
				result.add(tokens.get(i));
				i++;
			} else {
				result.addAll(expansion.tokens);
				i = expansion.end;
			}
		}
		return result;
	}

	/** Collects the arguments in the parentheses at the given index; returns the index after them, or -1. */
	private static int collectArguments(List<IToken> tokens, int open, List<List<IToken>> arguments) {
		int depth = 0;
		List<IToken> current = new ArrayList<>();
		for (int i = open; i < tokens.size(); i++) {
			ETokenType type = tokens.get(i).getType();
			if (type == ETokenType.LPAREN && depth++ == 0) {
				continue;
			}
			if (type == ETokenType.RPAREN && --depth == 0) {
				if (!current.isEmpty() || !arguments.isEmpty()) {
					arguments.add(current);
				}
				return i + 1;
			}
			if (type == ETokenType.COMMA && depth == 1) {
				arguments.add(current);
				current = new ArrayList<>();
			} else {
				current.add(tokens.get(i));
			}
		}
		return -1;
	}

	/** Replaces the parameters in the body by the arguments, with # (stringification) and ## (pasting). */
	private static List<IToken> substitute(MacroDefinition macro, List<IToken> body, List<List<IToken>> arguments,
			IToken use) {
		List<IToken> result = new ArrayList<>();
		for (int i = 0; i < body.size(); i++) {
			IToken token = body.get(i);
			if (token.getText().equals("#") && i + 1 < body.size() && body.get(i + 1).getText().equals("#")
					&& !result.isEmpty() && i + 2 < body.size()) {
				IToken left = result.remove(result.size() - 1);
				List<IToken> right = argumentOrSelf(macro, body.get(i + 2), arguments);
				String pasted = left.getText() + (right.isEmpty() ? "" : right.get(0).getText());
				result.addAll(retarget(CPreprocessingUtils.scanMacroContent(pasted, ELanguage.CPP), use));
				if (right.size() > 1) {
					result.addAll(right.subList(1, right.size()));
				}
				i += 2;
			} else if (token.getText().equals("#") && i + 1 < body.size()) {
				List<IToken> argument = argumentOrSelf(macro, body.get(i + 1), arguments);
				String text = String.join(" ", argument.stream().map(IToken::getText).toList());
				result.add(use.newToken(ETokenType.STRING_LITERAL, use.getOffset(), use.getLineNumber(),
						"\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"", use.getOriginId()));
				i++;
			} else {
				result.addAll(argumentOrSelf(macro, token, arguments));
			}
		}
		return result;
	}

	/** Returns the argument tokens if the token is a parameter, else the token itself. */
	private static List<IToken> argumentOrSelf(MacroDefinition macro, IToken token, List<List<IToken>> arguments) {
		List<String> parameters = macro.parameters;
		String text = token.getText();
		if (text.equals("__VA_ARGS__") && !parameters.isEmpty() && parameters.get(parameters.size() - 1).equals("...")) {
			List<IToken> variadic = new ArrayList<>();
			for (int i = parameters.size() - 1; i < arguments.size(); i++) {
				if (i > parameters.size() - 1) {
					variadic.add(token.newToken(ETokenType.COMMA, token.getOffset(), token.getLineNumber(), ",",
							token.getOriginId()));
				}
				variadic.addAll(arguments.get(i));
			}
			return variadic;
		}
		int index = parameters.indexOf(text);
		if (index < 0) {
			return List.of(token);
		}
		return index < arguments.size() ? arguments.get(index) : List.of();
	}

	/** Moves tokens scanned from a macro body to the position of the macro use. */
	private static List<IToken> retarget(List<IToken> tokens, IToken use) {
		List<IToken> result = new ArrayList<>();
		for (IToken token : tokens) {
			result.add(use.newToken(token.getType(), use.getOffset(), use.getLineNumber(), token.getText(),
					use.getOriginId()));
		}
		return result;
	}

	/** Evaluates the condition of #if or #elif; macros are expanded and unknown names count as 0. */
	private long evaluate(String condition, PreprocessorUsageInformation usage) {
		List<IToken> tokens = CPreprocessingUtils.scanMacroContent(condition, ELanguage.CPP);
		List<IToken> resolved = new ArrayList<>();
		for (int i = 0; i < tokens.size(); i++) {
			IToken token = tokens.get(i);
			if (token.getText().equals("defined")) {
				int nameIndex = i + 1;
				boolean parenthesized = nameIndex < tokens.size()
						&& tokens.get(nameIndex).getType() == ETokenType.LPAREN;
				if (parenthesized) {
					nameIndex++;
				}
				if (nameIndex < tokens.size()) {
					MacroDefinition macro = macros.get(tokens.get(nameIndex).getText());
					if (macro != null) {
						usage.definitionDependencyMacros.add(macro);
					}
					resolved.add(token.newToken(ETokenType.INTEGER_LITERAL, token.getOffset(), 0,
							macro == null ? "0" : "1", null));
					i = parenthesized ? nameIndex + 1 : nameIndex;
					continue;
				}
			}
			resolved.add(token);
		}
		return new ConditionEvaluator(rescan(resolved, new HashSet<>(), usage)).evaluate();
	}

	/** The state of one #if ... #endif. */
	private static class Condition {

		private final boolean parentActive;

		private boolean active;

		/** Whether one of the branches was active already. */
		private boolean taken;

		private Condition(boolean parentActive, boolean active) {
			this.parentActive = parentActive;
			this.active = active;
			this.taken = active;
		}
	}

	/** The result of a macro expansion. */
	private record Expansion(int end, List<IToken> tokens) {
	}

	/** The macros and included files that preprocessing depended on. */
	public static class PreprocessorUsageInformation implements Serializable {

		private static final long serialVersionUID = 1L;

		private final Set<MacroDefinition> definitionDependencyMacros = new LinkedHashSet<>();

		private final Set<MacroDefinition> contentDependencyMacros = new LinkedHashSet<>();

		private final Set<String> includedUniformPaths = new TreeSet<>();

		private final Set<String> unresolvedIncludePaths = new TreeSet<>();

		/** Adds all information of the other usage information. */
		public void addFrom(PreprocessorUsageInformation other) {
			definitionDependencyMacros.addAll(other.definitionDependencyMacros);
			contentDependencyMacros.addAll(other.contentDependencyMacros);
			addIncludeInfoFrom(other);
		}

		/** Adds the include information of the other usage information. */
		public void addIncludeInfoFrom(PreprocessorUsageInformation other) {
			includedUniformPaths.addAll(other.includedUniformPaths);
			unresolvedIncludePaths.addAll(other.unresolvedIncludePaths);
		}

		/** Returns the macros whose being defined or not was checked (#ifdef, defined(...)). */
		public Set<MacroDefinition> getDefinitionDependencyMacros() {
			return definitionDependencyMacros;
		}

		/** Returns the macros that were expanded. */
		public Set<MacroDefinition> getContentDependencyMacros() {
			return contentDependencyMacros;
		}

		/** Returns the uniform paths of the included files. */
		public Set<String> getIncludedUniformPaths() {
			return includedUniformPaths;
		}

		/** Returns the names of includes that could not be resolved. */
		public Set<String> getUnresolvedIncludePaths() {
			return unresolvedIncludePaths;
		}
	}
}
