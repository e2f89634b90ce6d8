package org.solmerio.lib.commons.string;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.collections.PairList;

/**
 * Static helper methods for strings.
 */
public final class StringUtils {

	/** The line separator of the platform. */
	public static final String LINE_SEPARATOR = System.lineSeparator();

	/** Matches any line break (Windows, Unix or old Mac). */
	private static final Pattern LINE_BREAK_PATTERN = Pattern.compile("\r\n|\r|\n");

	/** Characters used by {@link #randomString(int)}. */
	private static final String RANDOM_CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

	/** Random generator used by {@link #randomString(int)}. */
	private static final Random RANDOM = new SecureRandom();

	private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

	private StringUtils() {
		// static helpers only
	}

	/** Returns whether the string is null or empty. */
	public static boolean isEmpty(String string) {
		return string == null || string.isEmpty();
	}

	/** Returns the string or the empty string if it is null. */
	public static String emptyIfNull(String string) {
		if (string == null) {
			return "";
		}
		return string;
	}

	/** Returns the string or the default value if it is null. */
	public static String defaultIfNull(String string, String defaultValue) {
		if (string == null) {
			return defaultValue;
		}
		return string;
	}

	/** Returns the string or the default value if it is null or empty. */
	public static String defaultIfNullOrEmpty(String string, String defaultValue) {
		if (isEmpty(string)) {
			return defaultValue;
		}
		return string;
	}

	/** Returns {@link String#valueOf(Object)} of the object, so null gives "null". */
	public static String safeToString(Object object) {
		return String.valueOf(object);
	}

	/** Returns one of two strings depending on the condition. */
	public static String alternativeOnCondition(boolean condition, String ifTrue, String ifFalse) {
		if (condition) {
			return ifTrue;
		}
		return ifFalse;
	}

	/** Concatenates the string representations of the elements, separated by a space. */
	public static String concat(Iterable<?> iterable) {
		return concat(iterable, " ");
	}

	/** Concatenates the string representations of the elements with the separator. */
	public static String concat(Iterable<?> iterable, String separator) {
		if (iterable == null) {
			return "";
		}
		StringBuilder builder = new StringBuilder();
		boolean first = true;
		for (Object element : iterable) {
			if (!first) {
				builder.append(separator);
			}
			first = false;
			builder.append(element);
		}
		return builder.toString();
	}

	/** Concatenates the string representations of the elements with the separator. */
	public static String concat(Object[] array, String separator) {
		if (array == null) {
			return "";
		}
		return concat(Arrays.asList(array), separator);
	}

	/** Returns the map as lines of "key = value". */
	public static String toString(Map<?, ?> map) {
		StringBuilder builder = new StringBuilder();
		for (Map.Entry<?, ?> entry : map.entrySet()) {
			builder.append(entry.getKey()).append(" = ").append(entry.getValue()).append(LINE_SEPARATOR);
		}
		return builder.toString();
	}

	/** Converts the string to bytes in UTF-8. */
	public static byte[] stringToBytes(String string) {
		return string.getBytes(StandardCharsets.UTF_8);
	}

	/** Converts UTF-8 bytes to a string (null for null). */
	public static String bytesToString(byte[] bytes) {
		if (bytes == null) {
			return null;
		}
		return new String(bytes, StandardCharsets.UTF_8);
	}

	/** Converts bytes in the given charset to a string. */
	public static String bytesToString(byte[] bytes, Charset charset) {
		return new String(bytes, charset);
	}

	/** Returns a stream over the UTF-8 bytes of the string. */
	public static InputStream toInputStream(String string) {
		return toInputStream(string, StandardCharsets.UTF_8);
	}

	/** Returns a stream over the bytes of the string in the given charset. */
	public static InputStream toInputStream(String string, Charset charset) {
		return new ByteArrayInputStream(string.getBytes(charset));
	}

	/** Encodes the bytes as a lowercase hex string. */
	public static String encodeAsHex(byte[] bytes) {
		char[] result = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			result[2 * i] = HEX_DIGITS[(bytes[i] >> 4) & 0xf];
			result[2 * i + 1] = HEX_DIGITS[bytes[i] & 0xf];
		}
		return new String(result);
	}

	/** Decodes a hex string (upper or lower case) into bytes. */
	public static byte[] decodeFromHex(String hex) {
		if (hex.length() % 2 != 0) {
			throw new IllegalArgumentException("Hex string must have an even length: " + hex);
		}
		byte[] result = new byte[hex.length() / 2];
		for (int i = 0; i < result.length; i++) {
			int high = Character.digit(hex.charAt(2 * i), 16);
			int low = Character.digit(hex.charAt(2 * i + 1), 16);
			if (high < 0 || low < 0) {
				throw new IllegalArgumentException("Invalid hex string: " + hex);
			}
			result[i] = (byte) ((high << 4) | low);
		}
		return result;
	}

	/** Removes the prefix from the string if it starts with it. */
	public static String stripPrefix(String string, String prefix) {
		if (string.startsWith(prefix)) {
			return string.substring(prefix.length());
		}
		return string;
	}

	/** Removes the suffix from the string if it ends with it. */
	public static String stripSuffix(String string, String suffix) {
		if (string.endsWith(suffix)) {
			return string.substring(0, string.length() - suffix.length());
		}
		return string;
	}

	/** Appends the suffix if the string does not end with it. */
	public static String ensureEndsWith(String string, String suffix) {
		if (string.endsWith(suffix)) {
			return string;
		}
		return string + suffix;
	}

	/** Prepends the prefix if the string does not start with it. */
	public static String ensureStartsWith(String string, String prefix) {
		if (string.startsWith(prefix)) {
			return string;
		}
		return prefix + string;
	}

	/** Returns the string with the separator and the suffix appended. */
	public static String addSuffix(String string, String separator, String suffix) {
		return string + separator + suffix;
	}

	/** Returns the string between the prefix and the suffix. */
	public static String surroundWith(String string, String prefix, String suffix) {
		return prefix + string + suffix;
	}

	/** Returns the part before the first separator or the whole string if there is none. */
	public static String getFirstPart(String string, String separator) {
		int index = string.indexOf(separator);
		if (index < 0) {
			return string;
		}
		return string.substring(0, index);
	}

	/** Returns the part after the last separator or the whole string if there is none. */
	public static String getLastPart(String string, String separator) {
		int index = string.lastIndexOf(separator);
		if (index < 0) {
			return string;
		}
		return string.substring(index + separator.length());
	}

	/** Returns the part after the last separator or the whole string if there is none. */
	public static String getLastPart(String string, char separator) {
		return getLastPart(string, String.valueOf(separator));
	}

	/** Returns the part before the last separator or the whole string if there is none. */
	public static String removeLastPart(String string, char separator) {
		int index = string.lastIndexOf(separator);
		if (index < 0) {
			return string;
		}
		return string.substring(0, index);
	}

	/** Returns whether the string contains the other, ignoring case. */
	public static boolean containsIgnoreCase(String string, String part) {
		return string.toLowerCase(Locale.ROOT).contains(part.toLowerCase(Locale.ROOT));
	}

	/** Returns whether the string starts with the prefix, ignoring case. */
	public static boolean startsWithIgnoreCase(String string, String prefix) {
		return string.regionMatches(true, 0, prefix, 0, prefix.length());
	}

	/** Returns whether the string contains any of the parts. */
	public static boolean containsOneOf(String string, String... parts) {
		return containsOneOf(string, Arrays.asList(parts));
	}

	/** Returns whether the string contains any of the parts. */
	public static boolean containsOneOf(String string, Collection<String> parts) {
		for (String part : parts) {
			if (string.contains(part)) {
				return true;
			}
		}
		return false;
	}

	/** Splits the string at the separator (taken literally), dropping empty parts. */
	public static String[] split(String string, String separator) {
		return splitToList(string, separator).toArray(new String[0]);
	}

	/** Splits the string at the separator (taken literally), dropping empty parts. A null string gives an empty list. */
	public static List<String> splitToList(String string, String separator) {
		List<String> result = new ArrayList<>();
		if (string == null) {
			return result;
		}
		for (String part : string.split(Pattern.quote(separator))) {
			if (!part.isEmpty()) {
				result.add(part);
			}
		}
		return result;
	}

	/** Splits the string at any line break. As with {@link String#split(String)}, trailing empty lines are dropped. */
	public static String[] splitLines(String string) {
		return LINE_BREAK_PATTERN.split(string);
	}

	/** Splits the string at any line break. */
	public static List<String> splitLinesAsList(String string) {
		return new ArrayList<>(Arrays.asList(splitLines(string)));
	}

	/** Returns the first line of the string. */
	public static String getFirstLine(String string) {
		Matcher matcher = LINE_BREAK_PATTERN.matcher(string);
		if (matcher.find()) {
			return string.substring(0, matcher.start());
		}
		return string;
	}

	/** Returns the first lines of the string (with their line breaks, except the last). */
	public static String retainHeadLines(String string, int lineCount) {
		Matcher matcher = LINE_BREAK_PATTERN.matcher(string);
		for (int i = 0; i < lineCount; i++) {
			if (!matcher.find()) {
				return string;
			}
			if (i == lineCount - 1) {
				return string.substring(0, matcher.start());
			}
		}
		return "";
	}

	/**
	 * Puts the prefix before each line of the string (line breaks are normalized to the platform's). The first line
	 * gets it only if {@code prefixFirstLine} is set.
	 */
	public static String prefixLines(String string, String prefix, boolean prefixFirstLine) {
		String result = replaceLineBreaks(string, LINE_SEPARATOR + prefix);
		if (prefixFirstLine) {
			return prefix + result;
		}
		return result;
	}

	/** Returns the number of lines of the string, i.e. the number of line breaks plus one. */
	public static int countLines(String string) {
		int count = 1;
		Matcher matcher = LINE_BREAK_PATTERN.matcher(string);
		while (matcher.find()) {
			count++;
		}
		return count;
	}

	/** Replaces all line breaks with the given replacement. */
	public static String replaceLineBreaks(String string, String replacement) {
		return LINE_BREAK_PATTERN.matcher(string).replaceAll(Matcher.quoteReplacement(replacement));
	}

	/** Replaces all line breaks with \n. */
	public static String normalizeLineSeparatorsPlatformIndependent(String string) {
		return replaceLineBreaks(string, "\n");
	}

	/** Applies all regex replacements in order. */
	public static String applyAllReplacements(String string, PairList<Pattern, String> replacements) {
		return replaceAll(string, replacements);
	}

	/** Applies all regex replacements in order. */
	public static String replaceAll(String string, PairList<Pattern, String> replacements) {
		for (int i = 0; i < replacements.size(); i++) {
			string = replacements.getFirst(i).matcher(string).replaceAll(replacements.getSecond(i));
		}
		return string;
	}

	/** Applies all regex replacements in order, leaving empty matches alone. */
	public static String replaceAllNonEmptyMatches(String string, PairList<Pattern, String> replacements) {
		for (int i = 0; i < replacements.size(); i++) {
			Matcher matcher = replacements.getFirst(i).matcher(string);
			StringBuilder builder = new StringBuilder();
			while (matcher.find()) {
				if (matcher.end() > matcher.start()) {
					matcher.appendReplacement(builder, replacements.getSecond(i));
				}
			}
			matcher.appendTail(builder);
			string = builder.toString();
		}
		return string;
	}

	/** Replaces each key of the map that occurs in the string with its value. */
	public static String escapeChars(String string, Map<String, String> escapes) {
		for (Map.Entry<String, String> escape : escapes.entrySet()) {
			string = string.replace(escape.getKey(), escape.getValue());
		}
		return string;
	}

	/** Removes the backslash before each of the given characters. */
	public static String unEscapeChars(String string, List<Character> characters) {
		for (Character character : characters) {
			string = string.replace("\\" + character, String.valueOf(character));
		}
		return string;
	}

	/** Returns the string with its first character in upper case. */
	public static String capitalize(String string) {
		if (isEmpty(string)) {
			return string;
		}
		return Character.toUpperCase(string.charAt(0)) + string.substring(1);
	}

	/** Returns the string with its first character in upper case and the rest in lower case. */
	public static String toFirstUpper(String string) {
		if (isEmpty(string)) {
			return string;
		}
		return capitalize(string.toLowerCase(Locale.ROOT));
	}

	/** Returns new list with the strings in lower case. */
	public static List<String> lowercaseList(Collection<String> strings) {
		List<String> result = new ArrayList<>(strings.size());
		for (String string : strings) {
			result.add(string.toLowerCase(Locale.ROOT));
		}
		return result;
	}

	/** Returns the string reversed. */
	public static String reverse(String string) {
		return new StringBuilder(string).reverse().toString();
	}

	/** Returns the string repeated the given number of times. */
	public static String repeat(String string, int count) {
		return string.repeat(Math.max(count, 0));
	}

	/** Returns a string of the given length made of the character. */
	public static String fillString(int length, char character) {
		return String.valueOf(character).repeat(Math.max(length, 0));
	}

	/** Removes all whitespace. */
	public static String removeWhitespace(String string) {
		return string.replaceAll("\\s", "");
	}

	/** Removes all single quotes. */
	public static String removeSingleQuotes(String string) {
		return string.replace("'", "");
	}

	/** Cuts the string to the maximal length, appending "..." if it was cut. */
	public static String truncateWithThreeDots(String string, int maxLength) {
		if (string.length() <= maxLength) {
			return string;
		}
		return string.substring(0, maxLength) + "...";
	}

	/** Cuts the string to the maximal length, appending an ellipsis if it was cut. */
	public static String truncateWithEllipsis(String string, int maxLength) {
		if (string.length() <= maxLength) {
			return string;
		}
		return string.substring(0, maxLength) + "\u2026";
	}

	/** Returns the word with a plural "s" unless the count is one. */
	public static String pluralize(String word, int count) {
		if (count == 1) {
			return word;
		}
		return word + "s";
	}

	/** Formats the number with grouping separators (English). */
	public static String format(Number number) {
		return NumberFormat.getInstance(Locale.ENGLISH).format(number);
	}

	/** Formats a ratio (1 is 100%) as a percentage without decimals. */
	public static String formatAsPercentage(double ratio) {
		return NumberFormat.getPercentInstance(Locale.ENGLISH).format(ratio);
	}

	/** Returns the stack trace of the throwable as a string. */
	public static String obtainStackTrace(Throwable throwable) {
		StringWriter writer = new StringWriter();
		throwable.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}

	/** Returns a random string of letters and digits. */
	public static String randomString(int length) {
		StringBuilder builder = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			builder.append(RANDOM_CHARACTERS.charAt(RANDOM.nextInt(RANDOM_CHARACTERS.length())));
		}
		return builder.toString();
	}

	/** Returns the edit distance (Levenshtein) between the strings. */
	public static int editDistance(String first, String second) {
		int[] previous = new int[second.length() + 1];
		int[] current = new int[second.length() + 1];
		for (int j = 0; j <= second.length(); j++) {
			previous[j] = j;
		}
		for (int i = 1; i <= first.length(); i++) {
			current[0] = i;
			for (int j = 1; j <= second.length(); j++) {
				int cost = first.charAt(i - 1) == second.charAt(j - 1) ? 0 : 1;
				current[j] = Math.min(Math.min(current[j - 1] + 1, previous[j] + 1), previous[j - 1] + cost);
			}
			int[] swap = previous;
			previous = current;
			current = swap;
		}
		return previous[second.length()];
	}
}
