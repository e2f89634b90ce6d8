package com.melnevo.index.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.EReportFormat;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Default include and exclude patterns for repository connectors: file name patterns (ant
 * patterns), content exclude patterns (regular expressions), test code patterns and the mapping of
 * report files to their formats. Patterns can be given as comma or line separated lists; lines
 * starting with '##' are comments and are dropped.
 */
public class IncludeExcludePatterns {

	/** Prefix of comment lines. */
	private static final String COMMENT_PREFIX = "##";

	/** Included file name patterns. */
	@JsonProperty("includedFilePatterns")
	private final List<String> includedFilePatterns = new ArrayList<>();

	/** Excluded file name patterns. */
	@JsonProperty("excludedFilePatterns")
	private final List<String> excludedFilePatterns = new ArrayList<>();

	/** Regular expressions for the content of files to exclude. */
	@JsonProperty("excludedContentPatterns")
	private final List<String> excludedContentPatterns = new ArrayList<>();

	/** File name patterns of test code. */
	@JsonProperty("testIncludePatterns")
	public final List<String> testCodeIncludedFilePatterns = new ArrayList<>();

	/** File name patterns of files that are no test code, although the test code patterns match them. */
	@JsonProperty("testExcludePatterns")
	public final List<String> testCodeExcludedFilePatterns = new ArrayList<>();

	/** Report file patterns with the format of the matched reports. */
	@JsonProperty("reportMappings")
	private final Map<String, EReportFormat> reportMappings = new LinkedHashMap<>();

	/** Regular expression deriving the partition of uploaded reports from their paths. */
	@JsonProperty("partitionPattern")
	private @Nullable String partitionPattern;

	/** Adds included file name patterns. */
	public IncludeExcludePatterns appendIncludedFilePatterns(String... patterns) {
		addPatterns(includedFilePatterns, patterns);
		return this;
	}

	/** Adds excluded file name patterns. */
	public IncludeExcludePatterns appendExcludedFilePatterns(String... patterns) {
		addPatterns(excludedFilePatterns, patterns);
		return this;
	}

	/**
	 * Adds content exclude patterns. These are regular expressions, which may contain commas, so
	 * each argument is one pattern.
	 */
	public IncludeExcludePatterns appendExcludedContentPatterns(String... patterns) {
		for (String pattern : patterns) {
			if (!excludedContentPatterns.contains(pattern)) {
				excludedContentPatterns.add(pattern);
			}
		}
		return this;
	}

	/** Adds test code patterns. */
	public IncludeExcludePatterns appendTestIncludePatterns(String... patterns) {
		addPatterns(testCodeIncludedFilePatterns, patterns);
		return this;
	}

	/** Maps report files matching the given pattern to the given format. */
	public IncludeExcludePatterns appendReportMapping(String pattern, EReportFormat format) {
		reportMappings.put(pattern, format);
		return this;
	}

	/** Sets {@link #partitionPattern}. */
	public IncludeExcludePatterns withPartitionPattern(String partitionPattern) {
		this.partitionPattern = partitionPattern;
		return this;
	}

	/** Adds all patterns of the given patterns (if not null); a partition pattern set here is kept. */
	public IncludeExcludePatterns merge(@Nullable IncludeExcludePatterns other) {
		if (other == null) {
			return this;
		}
		addAllNew(includedFilePatterns, other.includedFilePatterns);
		addAllNew(excludedFilePatterns, other.excludedFilePatterns);
		addAllNew(excludedContentPatterns, other.excludedContentPatterns);
		addAllNew(testCodeIncludedFilePatterns, other.testCodeIncludedFilePatterns);
		addAllNew(testCodeExcludedFilePatterns, other.testCodeExcludedFilePatterns);
		other.reportMappings.forEach(reportMappings::putIfAbsent);
		if (partitionPattern == null) {
			partitionPattern = other.partitionPattern;
		}
		return this;
	}

	/** Returns {@link #includedFilePatterns}. */
	public UnmodifiableList<String> getIncludedFilePatterns() {
		return CollectionUtils.asUnmodifiable(includedFilePatterns);
	}

	/** Returns {@link #excludedFilePatterns}. */
	public UnmodifiableList<String> getExcludedFilePatterns() {
		return CollectionUtils.asUnmodifiable(excludedFilePatterns);
	}

	/** Splits the given pattern lists and adds the patterns not yet contained. */
	private static void addPatterns(List<String> target, String... patternLists) {
		for (String patternList : patternLists) {
			for (String line : patternList.split("\n")) {
				if (line.trim().startsWith(COMMENT_PREFIX)) {
					continue;
				}
				addAllNew(target, Arrays.stream(line.split(",")).map(String::trim).filter(p -> !p.isEmpty()).toList());
			}
		}
	}

	/** Adds the patterns not yet contained. */
	private static void addAllNew(List<String> target, List<String> patterns) {
		for (String pattern : patterns) {
			if (!target.contains(pattern)) {
				target.add(pattern);
			}
		}
	}
}
