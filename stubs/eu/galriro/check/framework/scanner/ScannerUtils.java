// Stand-in for the check framework's language scanners (maker's engine, not served): one generic scanner.
package eu.galriro.check.framework.scanner;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Scans source text into tokens with one generic scanner for all languages: identifiers, the keywords of the
 * language, literals, comments, operators and C preprocessor directives (one token per directive).
 */
public class ScannerUtils {

	/** Languages whose keywords are matched ignoring case. */
	/* package */ static final Set<ELanguage> CASE_INSENSITIVE = EnumSet.of(ELanguage.ABAP, ELanguage.ADA,
			ELanguage.VB, ELanguage.PLSQL, ELanguage.COBOL, ELanguage.IEC61131, ELanguage.POWERSHELL);

	/** Languages with {@code //} and {@code /* *}{@code /} comments. */
	private static final Set<ELanguage> SLASH_COMMENTS = EnumSet.of(ELanguage.JAVA, ELanguage.CPP, ELanguage.C,
			ELanguage.CPP_MS_CLI, ELanguage.CS, ELanguage.OBJECTIVE_C, ELanguage.OBJECTIVE_CPP, ELanguage.OPEN_CL,
			ELanguage.JAVASCRIPT, ELanguage.SWIFT, ELanguage.PHP, ELanguage.KOTLIN, ELanguage.GROOVY, ELanguage.XTEND,
			ELanguage.DART, ELanguage.GO, ELanguage.IEC61131);

	/** Languages with {@code #} line comments. */
	private static final Set<ELanguage> HASH_COMMENTS = EnumSet.of(ELanguage.PYTHON, ELanguage.POWERSHELL,
			ELanguage.PHP);

	/** Languages in which single quotes enclose a character literal. */
	private static final Set<ELanguage> CHARACTER_QUOTES = EnumSet.of(ELanguage.JAVA, ELanguage.CPP, ELanguage.C,
			ELanguage.CPP_MS_CLI, ELanguage.CS, ELanguage.OBJECTIVE_C, ELanguage.OBJECTIVE_CPP, ELanguage.OPEN_CL,
			ELanguage.KOTLIN, ELanguage.GO);

	/** Languages with triple-quoted multi-line strings. */
	private static final Set<ELanguage> TRIPLE_QUOTES = EnumSet.of(ELanguage.PYTHON, ELanguage.JAVA, ELanguage.KOTLIN,
			ELanguage.SWIFT, ELanguage.GROOVY, ELanguage.DART);

	/** Keywords by language, as lower case text. */
	private static final Map<ELanguage, Map<String, ETokenType>> KEYWORDS = new EnumMap<>(ELanguage.class);

	/** Operators and delimiters, longest first. */
	private static final String[][] OPERATORS = { { ">>=", "RSHIFTEQ" }, { "<<=", "LSHIFTEQ" }, { "**=", "POWEREQ" },
			{ "->", "POINTERTO" }, { "::", "SCOPE" }, { "=>", "DOUBLE_ARROW" }, { "?.", "SAFECALL_OPERATOR" },
			{ "==", "EQEQ" }, { "!=", "NOTEQ" }, { "<=", "LTEQ" }, { ">=", "GTEQ" }, { "&&", "ANDAND" },
			{ "||", "OROR" }, { "++", "PLUSPLUS" }, { "--", "MINUSMINUS" }, { "+=", "PLUSEQ" }, { "-=", "MINUSEQ" },
			{ "*=", "MULTEQ" }, { "/=", "DIVEQ" }, { "%=", "MODEQ" }, { "&=", "ANDEQ" }, { "|=", "OREQ" },
			{ "^=", "XOREQ" }, { "<<", "LSHIFT" }, { ">>", "RSHIFT" }, { "(", "LPAREN" }, { ")", "RPAREN" },
			{ "{", "LBRACE" }, { "}", "RBRACE" }, { "[", "LBRACK" }, { "]", "RBRACK" }, { ";", "SEMICOLON" },
			{ ",", "COMMA" }, { ":", "COLON" }, { ".", "DOT" }, { "=", "EQ" }, { "<", "LT" }, { ">", "GT" },
			{ "!", "NOT" }, { "~", "COMP" }, { "?", "QUESTION" }, { "+", "PLUS" }, { "-", "MINUS" },
			{ "*", "MULT" }, { "/", "DIV" }, { "%", "MOD" }, { "&", "AND" }, { "|", "OR" }, { "^", "XOR" },
			{ "@", "AT_OPERATOR" } };

	static {
		String cLike = "auto break case catch class const constexpr continue default delete do else enum extern for "
				+ "goto if inline namespace new operator private protected public return static static_assert struct "
				+ "switch template this throw try typedef typename union using virtual void volatile while final";
		addKeywords(cLike + " nullptr", ELanguage.CPP, ELanguage.CPP_MS_CLI, ELanguage.OBJECTIVE_CPP);
		addKeywords(cLike + " self super", ELanguage.C, ELanguage.OBJECTIVE_C, ELanguage.OPEN_CL);
		addKeywords(cLike.replace("auto", "") + " nullptr self super", ELanguage.OBJECTIVE_CPP);
		addKeywords("abstract break case catch class const continue default do else enum extends final finally for "
				+ "goto if implements import instanceof interface new package private protected public return static "
				+ "super switch this throw try var void volatile while yield", ELanguage.JAVA);
		addKeywords("abstract break case catch class const continue default delete do else enum finally for get "
				+ "goto if interface is namespace new not operator private protected public return static struct "
				+ "switch this throw try unsafe using var virtual void volatile while yield", ELanguage.CS);
		addKeywords("break case catch class const continue default delete do else export extends finally for from "
				+ "function get if import instanceof interface let new package private protected public return "
				+ "static super switch this throw try var void while with yield", ELanguage.JAVASCRIPT);
		addKeywords("break case class continue def else for from if import is match not return while with yield "
				+ "self", ELanguage.PYTHON);
		addKeywords("break case class const continue default do else enum extends final for function get if "
				+ "import is let new package private protected public return self static super switch this throw "
				+ "try var void while with yield", ELanguage.SWIFT, ELanguage.KOTLIN, ELanguage.GROOVY, ELanguage.XTEND,
				ELanguage.DART, ELanguage.GO, ELanguage.PHP);
		addKeywords("begin case else end function if is package procedure return use while with", ELanguage.ADA,
				ELanguage.PLSQL);
		addKeywords("case class else end function get if imports is new not return sub while with", ELanguage.VB);
		addKeywords("class endclass method endmethod end if else while case", ELanguage.ABAP);
		addKeywords("procedure division end if else", ELanguage.COBOL);
		addKeywords("function end if else for while return break continue switch case", ELanguage.MATLAB);
		addKeywords("function end if else for while return case var", ELanguage.IEC61131);
		for (ELanguage language : ELanguage.values()) {
			Map<String, ETokenType> keywords = KEYWORDS.computeIfAbsent(language, key -> new HashMap<>());
			keywords.put("true", ETokenType.BOOLEAN_LITERAL);
			keywords.put("false", ETokenType.BOOLEAN_LITERAL);
			if (!CASE_INSENSITIVE.contains(language) && !LanguageGroups.C_AND_DERIVATIVES.contains(language)) {
				keywords.put("null", ETokenType.NULL_LITERAL);
			}
		}
		KEYWORDS.get(ELanguage.PYTHON).put("none", ETokenType.NULL_LITERAL);
		KEYWORDS.get(ELanguage.VB).put("nothing", ETokenType.NULL_LITERAL);
		KEYWORDS.get(ELanguage.PLSQL).put("null", ETokenType.NULL);
	}

	private static void addKeywords(String words, ELanguage... languages) {
		for (ELanguage language : languages) {
			Map<String, ETokenType> keywords = KEYWORDS.computeIfAbsent(language, key -> new HashMap<>());
			for (String word : words.trim().split("\\s+")) {
				keywords.put(word, ETokenType.valueOf(word.toUpperCase(Locale.ROOT)));
			}
		}
	}

	/** Scans the given text in the given language; the origin id (usually the uniform path) is set on each token. */
	public static List<IToken> getTokens(String text, ELanguage language, String originId) {
		return new Scanner(text, language, originId, true).scan();
	}

	/**
	 * Scans the given text; without preprocessor directives, a '#' (as in the body of a C macro) becomes a token of
	 * its own instead of starting a directive.
	 */
	public static List<IToken> getTokens(String text, ELanguage language, String originId,
			boolean preprocessorDirectives) {
		return new Scanner(text, language, originId, preprocessorDirectives).scan();
	}

	/** One scanning run. */
	private static class Scanner {

		private final String text;

		private final ELanguage language;

		private final String originId;

		private final List<IToken> tokens = new ArrayList<>();

		private int position = 0;

		private int line = 0;

		/** Whether only white space was seen since the last line break. */
		private boolean atLineStart = true;

		/** Whether a '#' at the start of a line begins a C preprocessor directive. */
		private final boolean preprocessorDirectives;

		private Scanner(String text, ELanguage language, String originId, boolean preprocessorDirectives) {
			this.preprocessorDirectives = preprocessorDirectives;
			this.text = text == null ? "" : text;
			this.language = language == null ? ELanguage.LINE : language;
			this.originId = originId;
		}

		private List<IToken> scan() {
			while (position < text.length()) {
				char c = text.charAt(position);
				if (c == '\n') {
					position++;
					line++;
					atLineStart = true;
				} else if (Character.isWhitespace(c)) {
					position++;
				} else {
					scanToken(c);
					atLineStart = false;
				}
			}
			return tokens;
		}

		private void scanToken(char c) {
			if (c == '#' && atLineStart && preprocessorDirectives && LanguageGroups.C_AND_DERIVATIVES.contains(language)) {
				int end = lineEnd(position, true);
				String directive = text.substring(position, end);
				ETokenType type = directive.matches("(?s)#\\s*include.*") ? ETokenType.PREPROCESSOR_INCLUDE
						: ETokenType.PREPROCESSOR_DIRECTIVE;
				add(type, end);
			} else if (SLASH_COMMENTS.contains(language) && startsWith("//")) {
				add(startsWith("///") ? ETokenType.DOCUMENTATION_COMMENT : ETokenType.END_OF_LINE_COMMENT,
						lineEnd(position, false));
			} else if ((SLASH_COMMENTS.contains(language) || language == ELanguage.PLSQL) && startsWith("/*")) {
				scanDelimitedComment("*/", startsWith("/**") && !startsWith("/**/") ? ETokenType.DOCUMENTATION_COMMENT
						: ETokenType.TRADITIONAL_COMMENT);
			} else if (language == ELanguage.IEC61131 && startsWith("(*")) {
				scanDelimitedComment("*)", ETokenType.TRADITIONAL_COMMENT);
			} else if (c == '#' && HASH_COMMENTS.contains(language)) {
				add(ETokenType.HASH_COMMENT, lineEnd(position, false));
			} else if (startsWith("--") && (language == ELanguage.ADA || language == ELanguage.PLSQL)) {
				add(ETokenType.END_OF_LINE_COMMENT, lineEnd(position, false));
			} else if (c == '\'' && language == ELanguage.VB) {
				add(ETokenType.END_OF_LINE_COMMENT, lineEnd(position, false));
			} else if (c == '%' && language == ELanguage.MATLAB) {
				add(ETokenType.END_OF_LINE_COMMENT, lineEnd(position, false));
			} else if (language == ELanguage.ABAP && c == '*' && isColumnZero()) {
				add(ETokenType.LINE_COMMENT, lineEnd(position, false));
			} else if (language == ELanguage.ABAP && c == '"') {
				add(ETokenType.END_OF_LINE_COMMENT, lineEnd(position, false));
			} else if (language == ELanguage.COBOL && startsWith("*>")) {
				add(ETokenType.END_OF_LINE_COMMENT, lineEnd(position, false));
			} else if (c == '"' || c == '\'' || c == '`') {
				scanString(c);
			} else if (Character.isDigit(c) || (c == '.' && position + 1 < text.length()
					&& Character.isDigit(text.charAt(position + 1)))) {
				scanNumber();
			} else if (Character.isJavaIdentifierStart(c)) {
				scanIdentifier();
			} else if (c == '@' && position + 1 < text.length()
					&& Character.isJavaIdentifierStart(text.charAt(position + 1))) {
				int end = position + 1;
				while (end < text.length() && Character.isJavaIdentifierPart(text.charAt(end))) {
					end++;
				}
				add(ETokenType.ANNOTATION, end);
			} else {
				scanOperator();
			}
		}

		private boolean isColumnZero() {
			return position == 0 || text.charAt(position - 1) == '\n';
		}

		private boolean startsWith(String prefix) {
			return text.startsWith(prefix, position);
		}

		/** Returns the end of the current line; with continuation, lines ending in a backslash are joined. */
		private int lineEnd(int from, boolean continuation) {
			int end = from;
			while (end < text.length() && text.charAt(end) != '\n') {
				end++;
			}
			if (continuation && end < text.length()) {
				String before = text.substring(from, end).stripTrailing();
				if (before.endsWith("\\")) {
					return lineEnd(end + 1, true);
				}
			}
			if (end > from && text.charAt(end - 1) == '\r') {
				end--;
			}
			return end;
		}

		private void scanDelimitedComment(String close, ETokenType type) {
			int end = text.indexOf(close, position + 2);
			if (end < 0) {
				add(ETokenType.UNTERMINATED_COMMENT, text.length());
			} else {
				add(type, end + close.length());
			}
		}

		private void scanString(char quote) {
			boolean backslashEscapes = !CASE_INSENSITIVE.contains(language) && language != ELanguage.MATLAB;
			boolean multiLine = quote == '`' || (TRIPLE_QUOTES.contains(language) && startsWith("" + quote + quote + quote));
			if (multiLine && quote != '`') {
				int end = text.indexOf("" + quote + quote + quote, position + 3);
				add(end < 0 ? ETokenType.UNTERMINATED_STRING_LITERAL : ETokenType.STRING_LITERAL,
						end < 0 ? text.length() : end + 3);
				return;
			}
			int end = position + 1;
			while (end < text.length()) {
				char c = text.charAt(end);
				if (c == '\\' && backslashEscapes && end + 1 < text.length()) {
					end += 2;
					continue;
				}
				if (c == '\n' && !multiLine) {
					break;
				}
				if (c == quote) {
					if (!backslashEscapes && end + 1 < text.length() && text.charAt(end + 1) == quote) {
						end += 2;
						continue;
					}
					ETokenType type = ETokenType.STRING_LITERAL;
					if (quote == '\'' && CHARACTER_QUOTES.contains(language)) {
						type = ETokenType.CHARACTER_LITERAL;
					}
					add(type, end + 1);
					return;
				}
				end++;
			}
			add(ETokenType.UNTERMINATED_STRING_LITERAL, end);
		}

		private void scanNumber() {
			int end = position;
			boolean floating = false;
			if (startsWith("0x") || startsWith("0X") || startsWith("0b") || startsWith("0B")) {
				end += 2;
			}
			while (end < text.length()) {
				char c = text.charAt(end);
				if (c == '.' && end + 1 < text.length() && Character.isDigit(text.charAt(end + 1))) {
					floating = true;
				} else if ((c == 'e' || c == 'E') && end + 1 < text.length()
						&& (Character.isDigit(text.charAt(end + 1)) || text.charAt(end + 1) == '-')
						&& !text.substring(position, end).toLowerCase(Locale.ROOT).startsWith("0x")) {
					floating = true;
					end++;
				} else if (!Character.isLetterOrDigit(c) && c != '_' && c != '\'') {
					break;
				}
				end++;
			}
			add(floating ? ETokenType.FLOATING_POINT_LITERAL : ETokenType.INTEGER_LITERAL, end);
		}

		private void scanIdentifier() {
			int end = position + 1;
			while (end < text.length() && (Character.isJavaIdentifierPart(text.charAt(end))
					|| (language == ELanguage.ABAP && text.charAt(end) == '-'
							&& end + 1 < text.length() && Character.isJavaIdentifierPart(text.charAt(end + 1))))) {
				end++;
			}
			String word = text.substring(position, end);
			String key = word;
			if (CASE_INSENSITIVE.contains(language) || "None".equals(word)) {
				key = word.toLowerCase(Locale.ROOT);
			}
			if (language == ELanguage.PYTHON && (word.equals("True") || word.equals("False"))) {
				key = word.toLowerCase(Locale.ROOT);
			}
			ETokenType type = KEYWORDS.get(language).get(key);
			add(type == null ? ETokenType.IDENTIFIER : type, end);
		}

		private void scanOperator() {
			for (String[] operator : OPERATORS) {
				if (startsWith(operator[0])) {
					String op = operator[0];
					if (op.equals(">>") && LanguageGroups.C_AND_DERIVATIVES.contains(language)) {
						// closing template brackets: each '>' is a token of its own
						add(ETokenType.GT, position + 1);
						return;
					}
					add(ETokenType.valueOf(operator[1]), position + op.length());
					return;
				}
			}
			add(ETokenType.ILLEGAL_CHARACTER, position + 1);
		}

		/** Adds a token from the current position to the given end and moves there. */
		private void add(ETokenType type, int end) {
			String tokenText = text.substring(position, end);
			tokens.add(new Token(type, tokenText, position, line, language, originId));
			for (int i = 0; i < tokenText.length(); i++) {
				if (tokenText.charAt(i) == '\n') {
					line++;
				}
			}
			position = end;
		}
	}
}
