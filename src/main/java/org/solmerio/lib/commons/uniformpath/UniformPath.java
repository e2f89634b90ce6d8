package org.solmerio.lib.commons.uniformpath;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * A path to an element within a project, consisting of a type (which tells which kind of element is addressed, e.g.
 * code, architecture or test execution) and a list of segments. Segments are stored in escaped form, i.e. a slash
 * within a segment is written as "\/" (see {@link #escapeSegment(String)}).
 * <p>
 * The string form of a path is its type prefix followed by its segments, all separated by slashes, e.g.
 * "-architectures-/model/component". Code paths are written without prefix (e.g. "src/Foo.java"), so that they are
 * compatible with the string paths used by the indexes. A relative path has no type and can be resolved against an
 * absolute one.
 */
public final class UniformPath implements Comparable<UniformPath>, Serializable {

	private static final long serialVersionUID = 1L;

	/** The separator between segments. */
	private static final String SEPARATOR = "/";

	/** The segment in architecture paths that precedes the path of the represented code file. */
	private static final String ARCHITECTURE_TO_CODE_SEGMENT = "-src-";

	/** The types of uniform paths. */
	public enum EType {

		/** Source code. */
		CODE("-code-"),

		/** Resources that are not part of the code base. */
		NON_CODE("-non-code-"),

		/** Architectures and their components. */
		ARCHITECTURE("-architectures-"),

		/** Issues. */
		ISSUES("-issues-"),

		/** Results of issue queries. */
		ISSUE_QUERY("-issue-query-"),

		/** Specification items. */
		SPEC_ITEMS("-spec-items-"),

		/** A single specification item. */
		SPEC_ITEM("-spec-item-"),

		/** Results of specification item queries. */
		SPEC_ITEM_QUERY("-spec-item-query-"),

		/** Tests, identified by their test id. */
		TEST("-test-"),

		/** Test implementations (e.g. test classes). */
		TEST_IMPLEMENTATION("-test-implementation-"),

		/** Test executions. */
		TEST_EXECUTION("-test-execution-"),

		/** Results of test queries. */
		TEST_QUERY("-test-query-"),

		/** Execution units of tests. */
		EXECUTION_UNIT("-execution-unit-");

		/** The prefix (first segment) of absolute paths of this type. */
		private final String prefix;

		EType(String prefix) {
			this.prefix = prefix;
		}

		/** Returns the prefix (first segment) of absolute paths of this type. */
		public String getPrefix() {
			return prefix;
		}

		/** Returns the type whose prefix is the given segment, or <code>null</code>. */
		private static EType fromPrefix(String segment) {
			for (EType type : values()) {
				if (type.prefix.equals(segment)) {
					return type;
				}
			}
			return null;
		}
	}

	/** The type of the path or <code>null</code> for a relative path. */
	private final EType type;

	/** The escaped segments. */
	private final List<String> segments;

	private UniformPath(EType type, List<String> segments) {
		this.type = type;
		this.segments = Collections.unmodifiableList(segments);
	}

	/** Returns the root path of code. */
	public static UniformPath codeRoot() {
		return of(EType.CODE);
	}

	/** Returns the root path of tests. */
	public static UniformPath testRoot() {
		return of(EType.TEST);
	}

	/** Returns the root path of the given type. */
	public static UniformPath of(EType type) {
		return new UniformPath(type, new ArrayList<>());
	}

	/**
	 * Returns the absolute path made of the given (escaped) segments. If the first segment is the prefix of a type, the
	 * path has this type, otherwise it is a code path. Empty segments are ignored.
	 */
	public static UniformPath of(String... segments) {
		List<String> list = new ArrayList<>();
		for (String segment : segments) {
			if (!segment.isEmpty()) {
				list.add(segment);
			}
		}
		EType type = EType.CODE;
		if (!list.isEmpty() && EType.fromPrefix(list.get(0)) != null) {
			type = EType.fromPrefix(list.remove(0));
		}
		return new UniformPath(type, list);
	}

	/** Parses the string form of an absolute path (see {@link #toString()}). */
	@JsonCreator
	static UniformPath parse(String path) {
		return of(splitEscaped(path).toArray(String[]::new));
	}

	/** Returns a relative path made of the segments of the given (escaped) string. */
	static UniformPath relative(String path) {
		return new UniformPath(null, splitEscaped(path));
	}

	/** Returns the path of the given type made of the segments of the given (escaped) string. */
	static UniformPath ofType(EType type, String path) {
		List<String> segments = splitEscaped(path);
		if (!segments.isEmpty() && segments.get(0).equals(type.getPrefix())) {
			segments.remove(0);
		}
		return new UniformPath(type, segments);
	}

	/** Splits the given string at slashes that are not escaped, ignoring empty segments. */
	private static List<String> splitEscaped(String path) {
		List<String> segments = new ArrayList<>();
		StringBuilder segment = new StringBuilder();
		for (int i = 0; i < path.length(); i++) {
			char c = path.charAt(i);
			if (c == '\\' && i + 1 < path.length()) {
				segment.append(c).append(path.charAt(++i));
			} else if (c == '/') {
				addIfNotEmpty(segments, segment.toString());
				segment.setLength(0);
			} else {
				segment.append(c);
			}
		}
		addIfNotEmpty(segments, segment.toString());
		return segments;
	}

	private static void addIfNotEmpty(List<String> segments, String segment) {
		if (!segment.isEmpty()) {
			segments.add(segment);
		}
	}

	/** Escapes the given string so it can be used as a single segment, i.e. masks its slashes as "\/". */
	public static String escapeSegment(String segment) {
		return segment.replace(SEPARATOR, "\\" + SEPARATOR);
	}

	/** Returns the type of this path. Fails for relative paths. */
	public EType getType() {
		if (type == null) {
			throw new IllegalStateException("Relative path " + this + " has no type");
		}
		return type;
	}

	/** Returns whether this is a code path. */
	public boolean isCodePath() {
		return type == EType.CODE;
	}

	/** Returns whether this is an architecture path. */
	public boolean isArchitecturePath() {
		return type == EType.ARCHITECTURE;
	}

	/** Returns whether this is an issue path (issues or issue query results). */
	public boolean isIssuePath() {
		return type == EType.ISSUES || type == EType.ISSUE_QUERY;
	}

	/** Returns whether this is a specification item path (spec items or spec item query results). */
	public boolean isSpecItemPath() {
		return type == EType.SPEC_ITEMS || type == EType.SPEC_ITEM || type == EType.SPEC_ITEM_QUERY;
	}

	/** Returns whether this is a test execution path. */
	public boolean isTestExecutionPath() {
		return type == EType.TEST_EXECUTION;
	}

	/** Returns whether this is a test query path. */
	public boolean isTestQueryPath() {
		return type == EType.TEST_QUERY;
	}

	/** Returns whether this is the root of its type, i.e. has no segments. */
	public boolean isRoot() {
		return segments.isEmpty();
	}

	/** Returns the last segment, unescaped. Fails for a root path. */
	public String getLastSegment() {
		if (segments.isEmpty()) {
			throw new IllegalStateException("The root path has no last segment");
		}
		return unescape(segments.get(segments.size() - 1));
	}

	/** Returns the parent of this path. Fails for a root path. */
	public UniformPath getParent() {
		if (segments.isEmpty()) {
			throw new IllegalStateException("The root path has no parent");
		}
		return new UniformPath(type, new ArrayList<>(segments.subList(0, segments.size() - 1)));
	}

	/**
	 * Returns the relative path after the first segment that equals the given one. Fails if there is no such
	 * segment.
	 */
	public UniformPath getSubPathAfter(String segment) {
		int index = segments.indexOf(segment);
		if (index < 0) {
			throw new IllegalArgumentException("Path " + this + " has no segment " + segment);
		}
		return new UniformPath(null, new ArrayList<>(segments.subList(index + 1, segments.size())));
	}

	/** Returns the path made of this path's segments followed by those of the given relative path. */
	public UniformPath resolve(UniformPath relativePath) {
		if (relativePath.type != null) {
			throw new IllegalArgumentException("Can only resolve a relative path, but got " + relativePath);
		}
		List<String> resolved = new ArrayList<>(segments);
		resolved.addAll(relativePath.segments);
		return new UniformPath(type, resolved);
	}

	/** Resolves this relative path against the given absolute path. */
	public UniformPath resolveAgainstAbsolutePath(UniformPath absolutePath) {
		if (absolutePath.type == null) {
			throw new IllegalArgumentException("Expected an absolute path, but got " + absolutePath);
		}
		return absolutePath.resolve(this);
	}

	/** Returns this path with the segments of the given (escaped) suffix appended. */
	public UniformPath addSuffix(String suffix) {
		List<String> extended = new ArrayList<>(segments);
		extended.addAll(splitEscaped(suffix));
		return new UniformPath(type, extended);
	}

	/**
	 * Returns the code path this path refers to: code paths are returned as they are, architecture paths of files
	 * resolve to the file's code path, and other paths to the code path with the same segments.
	 */
	public UniformPath resolveToCodePath() {
		if (isCodePath()) {
			return this;
		}
		if (isArchitecturePath() && segments.contains(ARCHITECTURE_TO_CODE_SEGMENT)) {
			return codeRoot().resolve(getSubPathAfter(ARCHITECTURE_TO_CODE_SEGMENT));
		}
		return new UniformPath(EType.CODE, new ArrayList<>(segments));
	}

	private static String unescape(String segment) {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < segment.length(); i++) {
			char c = segment.charAt(i);
			if (c == '\\' && i + 1 < segment.length()) {
				c = segment.charAt(++i);
			}
			result.append(c);
		}
		return result.toString();
	}

	/**
	 * Returns the string form: the segments separated by slashes, preceded by the type prefix unless this is a code or
	 * relative path.
	 */
	@JsonValue
	@Override
	public String toString() {
		List<String> parts = new ArrayList<>();
		if (type != null && type != EType.CODE) {
			parts.add(type.getPrefix());
		}
		parts.addAll(segments);
		return String.join(SEPARATOR, parts);
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof UniformPath)) {
			return false;
		}
		UniformPath path = (UniformPath) other;
		return type == path.type && segments.equals(path.segments);
	}

	@Override
	public int hashCode() {
		return Objects.hash(type, segments);
	}

	/** Compares by type, then segment by segment. */
	@Override
	public int compareTo(UniformPath other) {
		int typeComparison = Integer.compare(typeOrdinal(), other.typeOrdinal());
		if (typeComparison != 0) {
			return typeComparison;
		}
		return Arrays.compare(segments.toArray(String[]::new), other.segments.toArray(String[]::new));
	}

	private int typeOrdinal() {
		if (type == null) {
			return -1;
		}
		return type.ordinal();
	}
}
