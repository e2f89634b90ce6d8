/*
 * Memoizes whole-string regex matches per (string, pattern) pair behind synchronized methods,
 * seeded with earlier results. Each matches call records the queried pair, answers from cacheData
 * if present, and otherwise compiles the pattern once, storing the result in both cacheData and
 * cacheMisses. getUnusedEntries then reports seeded pairs that were never queried.
 */
package org.solmerio.engine.architecture.assessment;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.TwoDimHashMap;

public class PatternMatchingCache {

    private final TwoDimHashMap<String, String, Boolean> cacheData = new TwoDimHashMap<>();
    private final TwoDimHashMap<String, String, Boolean> cacheMisses = new TwoDimHashMap<>();

    private static final String SEPARATOR = "!#!";
    private final Set<String> recordedQueries = new HashSet<>();
    private final Map<String, Pattern> compiledPatterns = new HashMap<>();

    public PatternMatchingCache(TwoDimHashMap<String, String, Boolean> initialCacheData) {
        this.cacheData.putAll(initialCacheData);
    }

    public synchronized Boolean matches(String string, String pattern) {
        // Empty patterns return before being recorded, so they are never cached or counted as
        // used.
        if (pattern.isEmpty()) {
            return false;
        }

        // Recorded before the lookup, so cache hits on seeded entries also count as used.
        recordedQueries.add(string + SEPARATOR + pattern);

        Boolean cacheValue = cacheData.getValue(string, pattern);
        if (cacheValue != null)
            return cacheValue;

        Boolean match = compiledPatterns.computeIfAbsent(pattern, Pattern::compile).matcher(string).matches();
        cacheData.putValue(string, pattern, match);
        cacheMisses.putValue(string, pattern, match);
        return match;
    }

    /**
     * Returns the internal map itself, so later matches calls keep adding to it.
     */
    public synchronized TwoDimHashMap<String, String, Boolean> getCacheMisses() {
        return cacheMisses;
    }

    /**
     * Returns all combinations of string and filter pattern that are stored in the cache
     * but have not been retrieved with matches.
     */
    public synchronized PairList<String, String> getUnusedEntries() {
        PairList<String, String> unusedEntries = new PairList<>();
        for (String string : cacheData.getFirstKeys()) {
            for (String pattern : cacheData.getSecondKeys(string)) {
                if (!recordedQueries.contains(string + SEPARATOR + pattern)) {
                    unusedEntries.add(string, pattern);
                }
            }
        }
        return unusedEntries;
    }

}
