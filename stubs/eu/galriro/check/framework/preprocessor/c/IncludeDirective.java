// Stand-in for the check framework's include directive (the maker's language engine is not served).
package eu.galriro.check.framework.preprocessor.c;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;

/** An #include or #include_next directive with the name of the included file. */
public class IncludeDirective {

	private final String includedFilePath;

	private final boolean usingQuotes;

	private final boolean includeNext;

	/** Constructor. */
	public IncludeDirective(String includedFilePath, boolean usingQuotes, boolean includeNext) {
		this.includedFilePath = includedFilePath;
		this.usingQuotes = usingQuotes;
		this.includeNext = includeNext;
	}

	/** Returns the directive of the given token if it is an include directive with a literal name. */
	public static Optional<IncludeDirective> createFromToken(IToken token) {
		if (!CPreprocessor.isIncludeDirectiveToken(token)) {
			return Optional.empty();
		}
		String text = CPreprocessingUtils.replaceLineContinuationChars(token.getText());
		Matcher matcher = CPreprocessor.INCLUDE_PATTERN.matcher(text);
		if (!matcher.find()) {
			return Optional.empty();
		}
		List<IToken> nameTokens = CPreprocessingUtils.scanMacroContent(matcher.group(1), ELanguage.CPP);
		Optional<String> name = CPreprocessor.extractIncludedNameWithoutMacroExpansion(nameTokens);
		if (name.isEmpty()) {
			return Optional.empty();
		}
		boolean quotes = nameTokens.get(0).getText().startsWith("\"");
		boolean next = text.replaceAll("\\s", "").startsWith("#include_next");
		return Optional.of(new IncludeDirective(name.get(), quotes, next));
	}

	/** Returns the directives of all include tokens in the list. */
	public static List<IncludeDirective> createFromTokens(List<IToken> tokens) {
		List<IncludeDirective> result = new ArrayList<>();
		for (IToken token : tokens) {
			createFromToken(token).ifPresent(result::add);
		}
		return result;
	}

	/** Returns the name of the included file as written. */
	public String getIncludedFilePath() {
		return includedFilePath;
	}

	/** Whether the name is enclosed in quotes (rather than angle brackets). */
	public boolean isUsingQuotes() {
		return usingQuotes;
	}

	/** Whether this is an #include_next directive. */
	public boolean isIncludeNext() {
		return includeNext;
	}

	@Override
	public String toString() {
		return (includeNext ? "#include_next " : "#include ")
				+ (usingQuotes ? "\"" + includedFilePath + "\"" : "<" + includedFilePath + ">");
	}
}
