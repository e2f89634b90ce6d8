package org.solmerio.engine.architecture.assessment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.solmerio.engine.architecture.scope.ComponentNode;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Pairs an include pattern with its component and offers prefix hashes for bucketing patterns
 * against paths.
 */
class QuickCheckPattern {

    /**
     * Prefixes are hashed only at lengths that are multiples of this value. For the pattern
     * "^abcdefghij.*", the prefix "abcdefghij" (10 characters) is cut to "abcdefg" (7). For the
     * path "abcdefghijk", determinePrefixHashes emits hashes for lengths 0 and 7, and the length-7
     * hash equals the pattern's hash.
     */
    private static final int STEP_SIZE = 7;

    private final String pattern;
    private final ComponentNode component;
    private static final Set<Character> REGEX_CHARS_EXCEPT_OR_SIGN = new HashSet<>(Arrays.asList('*', '+', '?', '.', '[', ']', '{', '}', '^', '$', '(', ')'));
    private final Set<String> extractedPlainTypes = new HashSet<>();

    QuickCheckPattern(String includePattern, ComponentNode component) {
        this.pattern = includePattern;
        this.component = component;
        this.extractedPlainTypes.addAll(extractTypesIfSimplePattern(includePattern));
    }

    /**
     * Extracts the plain types from the include pattern, by identifying plain types based on a list of
     * defined regular expression characters. Types will only be returned, iff all relevant parts of the pattern
     * (aside from the seperator '|' sign) are identified as plain type and, thus, do not include regular expression
     * (or other) characters.
     */
    public static Set<String> extractTypesIfSimplePattern(String includePattern) {
        char[] chars = includePattern.toCharArray();
        StringBuilder currentPath = new StringBuilder();
        Set<String> extractedPlainTypes = new HashSet<>();
        for (int i = 0; i < chars.length; i++) {
            boolean isEscaped = (i > 0 && chars[i - 1] == '\\');
            if (REGEX_CHARS_EXCEPT_OR_SIGN.contains(chars[i]) && !isEscaped) {
                // Any unescaped regex character means the pattern has no plain types, and
                // matchesType then uses the regex.
                return new HashSet<>();
            }
            if (isEscaped) {
                if (Character.isLetterOrDigit(chars[i])) {
                    // An escaped letter or digit is a class or reference, so the regex is used.
                    return new HashSet<>();
                }
                // Drops the backslash appended in the previous step, so "a\.b" yields the literal
                // "a.b".
                currentPath.replace(currentPath.length() - 1, currentPath.length(), "");
            }

            if (chars[i] == '|') {
                // An empty alternative between two '|' is stored as an empty string.
                extractedPlainTypes.add(currentPath.toString());
                currentPath.setLength(0);
            } else {
                currentPath.append(chars[i]);
            }
        }
        if (!currentPath.isEmpty()) {
            extractedPlainTypes.add(currentPath.toString());
        }
        return extractedPlainTypes;
    }

    public String getPattern() {
        return pattern;
    }

    public ComponentNode getComponent() {
        return component;
    }

    public Long calculateHash() {
        String prefix = determineRequiredPrefix(pattern);
        int length = prefix.length();
        length -= length % STEP_SIZE;

        prefix = prefix.substring(0, length);
        return getPrefixHashCode(prefix);
    }

    public static List<Long> determinePrefixHashes(String path) {
        List<Long> result = new ArrayList<>();
        // Starting at length 0 includes hash 0, which matches patterns with no usable prefix.
        for (int len = 0; len <= path.length(); len += STEP_SIZE) {
            String prefix = path.substring(0, len);

            result.add(getPrefixHashCode(prefix));
        }
        return result;
    }

    /**
     * Computes a hash code for a prefix string by combining the string's hash code with the length of the prefix.
     * An empty prefix yields 0.
     */
    private static long getPrefixHashCode(String prefix) {
        if (prefix.isEmpty()) {
            // 0 is also what calculateHash yields when the required prefix is shorter than
            // STEP_SIZE.
            return 0;
        }
        // The length goes into the low bits, so equal string hashes of different lengths (below
        // 256) still differ.
        return ((long) prefix.hashCode() << 8) + prefix.length();
    }

    /**
     * Returns the prefix that is required by the regex. Typically, it returns the substring up to the
     * first special character. However, if a '|' is found, an empty prefix is returned. For example,
     * '^abc.*' would return 'abc' while '^ab(c|d)d' would return an empty prefix.
     */
    private static String determineRequiredPrefix(String regex) {
        // An alternation may apply anywhere in the pattern, so no prefix is guaranteed.
        if (regex.contains("|")) {
            return "";
        }
        int start = 0;
        if (regex.startsWith("^")) {
            start = 1;
        }

        for (int end = start; end < regex.length(); end++) {
            switch (regex.charAt(end)) {
                case '.':
                case '[':
                case '\\':
                case '(':
                    return regex.substring(start, end);
                case '*':
                case '+':
                case '{':
                case '?':
                    // A quantifier makes the preceding character optional or repeatable, so that
                    // character is excluded. For "^ab*c" the prefix is "a"; max keeps the range
                    // valid when the quantifier comes first.
                    return regex.substring(start, Math.max(start, end - 1));
            }
        }

        return regex.substring(start);
    }

    boolean hasPrecalculatedTypes() {
        return !extractedPlainTypes.isEmpty();
    }

    private boolean matchesPrecalculatedTypes(String type) {
        return extractedPlainTypes.contains(type);
    }

    public boolean matchesType(String type, Map<String, Pattern> cachedCompiledPatterns) {
        if (hasPrecalculatedTypes()) {
            // Plain types are compared as exact strings, bypassing the regex entirely.
            return matchesPrecalculatedTypes(type);
        }
        // compileAndCachePattern returns null if CCSMAssert.fail returns, hence the explicit
        // non-null check.
        return Objects.requireNonNull(compileAndCachePattern(pattern, cachedCompiledPatterns)).matcher(type).matches();
    }

    public static Pattern compileAndCachePattern(String pattern, Map<String, Pattern> compiledPatternCache) {
        try {
            return compiledPatternCache.computeIfAbsent(pattern, Pattern::compile);
        } catch (PatternSyntaxException e) {
            CCSMAssert.fail("Invalid regular expression '" + pattern + "': " + e.getMessage());
            return null;
        }
    }
}
