// Stand-in for the check framework's language properties (the maker's language engine is not served).
package eu.galriro.check.framework.scanner;

import java.util.EnumSet;
import java.util.Set;

/** Properties of a language. */
public class LanguageProperties {

	/** Languages with C-like syntax: braces for blocks and semicolons after statements. */
	private static final Set<ELanguage> C_LIKE = EnumSet.of(ELanguage.JAVA, ELanguage.CPP, ELanguage.C,
			ELanguage.CPP_MS_CLI, ELanguage.CS, ELanguage.OBJECTIVE_C, ELanguage.OBJECTIVE_CPP, ELanguage.OPEN_CL,
			ELanguage.JAVASCRIPT, ELanguage.SWIFT, ELanguage.PHP, ELanguage.KOTLIN, ELanguage.GROOVY, ELanguage.XTEND,
			ELanguage.DART, ELanguage.GO);

	private final ELanguage language;

	private LanguageProperties(ELanguage language) {
		this.language = language;
	}

	/** Returns the properties of the given language. */
	public static LanguageProperties of(ELanguage language) {
		return new LanguageProperties(language);
	}

	/** Whether the language has C-like syntax. */
	public boolean isCLike() {
		return C_LIKE.contains(language);
	}

	/** Returns the text of the given comment without its comment markers and leading asterisks. */
	public String getCommentContent(String comment) {
		String content = comment;
		if (content.startsWith("/*")) {
			content = content.substring(content.startsWith("/**") ? 3 : 2);
			if (content.endsWith("*/")) {
				content = content.substring(0, content.length() - 2);
			}
			StringBuilder builder = new StringBuilder();
			for (String line : content.split("\\R", -1)) {
				String stripped = line.strip();
				if (stripped.startsWith("*")) {
					stripped = stripped.substring(1).strip();
				}
				if (builder.length() > 0) {
					builder.append('\n');
				}
				builder.append(stripped);
			}
			return builder.toString().strip();
		}
		for (String marker : new String[] { "///", "//", "#", "--", "'", "%", "\"", "*>", "*" }) {
			if (content.startsWith(marker)) {
				return content.substring(marker.length()).strip();
			}
		}
		return content.strip();
	}
}
