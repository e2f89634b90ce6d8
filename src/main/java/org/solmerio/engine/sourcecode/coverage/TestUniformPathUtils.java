package org.solmerio.engine.sourcecode.coverage;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/** Utility class for working with uniform paths for test ids. */
public class TestUniformPathUtils {

	/**
	 * Converts a test id like "com/orsonwells/Citizen::testCitizenKane[Slow]" to a Uniform Path below the test root.
	 *
	 * The goal is consistency across various producers of test coverage data. This requires good assumptions from the
	 * producer as well as the consumer. Generally this function is
	 *
	 * <pre>
	 * 1. lenient in what it accepts.
	 * 2. strict in what it produces.
	 * </pre>
	 *
	 * @return the test id as Uniform Path with escaping of segments containing slashes.
	 */
	public static UniformPath convertToTestUniformPath(String testUniformPath) {
		Pair<String, String> testPathAndName = getTestPathAndName(testUniformPath);
		String testPath = testPathAndName.getFirst();
		String testName = testPathAndName.getSecond();

		// The test name is escaped as a single segment, so any slashes in it survive. For
		// "com/orsonwells/Citizen::testCitizenKane[Slow]", the path is "com/orsonwells" and the
		// name is "Citizen::testCitizenKane[Slow]", placed under the test root.
		return UniformPathCompatibilityUtil.convertRelative(testPath).addSuffix(UniformPath.escapeSegment(testName))
				.resolveAgainstAbsolutePath(UniformPath.testRoot());
	}

	/**
	 * Splits test id into package/class path and test case name.
	 * 
	 * Note: since method names can contain slashes, absolute locations for test files should not be part of the test id but
	 * rather a proper file location inside test execution data. That way a fallback can be implemented using file media,
	 * without name collisions.
	 */
	private static Pair<String, String> getTestPathAndName(String testUniformPath) {
		List<String> segments = Arrays.asList(testUniformPath.split("/"));

		for (int i = 0; i < segments.size(); i++) {
			// The first segment containing "[" starts the name, and any later slashes belong to
			// the name; e.g. "a/B::t[x/y]" gives path "a" and name "B::t[x/y]".
			if (segments.get(i).contains("[")) {
				// last java file or class part found (not necessarily the end)
				String testPath = StringUtils.concat(segments.subList(0, i), "/");
				String testName = StringUtils.concat(segments.subList(i, segments.size()), "/");

				return new Pair<>(testPath, testName);
			}
			// Without any "[", the last segment is the name; e.g. "a/b/C::t" gives "a/b" and
			// "C::t".
			if (i == segments.size() - 1) {
				// reached end
				String testPath = StringUtils.concat(segments.subList(0, i), "/");
				String testName = StringUtils.concat(segments.subList(i, segments.size()), "/");

				return new Pair<>(testPath, testName);
			}
		}
		// only reached if splitting yields no segments
		return new Pair<>("", testUniformPath);
	}

	/**
	 * <p>
	 * Converts a Uniform Path below the test root to a test id by stripping the test prefix and unescaping slashes.
	 * </p>
	 * <p>
	 * This is relatively fuzzy about its input, so this function can internally convert regular Uniform Paths to test ids.
	 * </p>
	 *
	 * @param uniformPath is relative to something like /#test
	 * @return the test id with unmasked slashes
	 */
	public static String convertToTestId(String uniformPath) {
		String testIdWithoutPrefix = StringUtils.stripPrefix(uniformPath,
				UniformPath.EType.TEST.getPrefix() + UniformPathUtils.SEPARATOR);

		// This undoes the slash escaping applied to the name in convertToUniformPath.
		return StringUtils.unEscapeChars(testIdWithoutPrefix, Collections.singletonList('/'));
	}

	/**
	 * Converts the uniform path of a coverage unit (a test execution or an execution unit) to the readable name of
	 * the test: the path below the unit's type root, with unmasked slashes.
	 */
	public static String convertCoverageUnitPathToTestName(String coverageUnitPath) {
		String path = coverageUnitPath;
		for (UniformPath.EType type : List.of(UniformPath.EType.TEST_EXECUTION, UniformPath.EType.EXECUTION_UNIT,
				UniformPath.EType.TEST)) {
			String prefix = type.getPrefix() + UniformPathUtils.SEPARATOR;
			if (path.startsWith(prefix)) {
				path = StringUtils.stripPrefix(path, prefix);
				break;
			}
		}
		return StringUtils.unEscapeChars(path, Collections.singletonList('/'));
	}
}
