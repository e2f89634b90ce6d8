package org.solmerio.lib.commons.uniformpath;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.lib.commons.collections.PairList;

/**
 * Converts between the plain string paths used by the indexes and {@link UniformPath}s. A string path starts with the
 * prefix of its type (e.g. "-architectures-/..."), except for code paths which have no prefix.
 */
public class UniformPathCompatibilityUtil {

	/**
	 * Converts the given string path to a {@link UniformPath}. Leading, trailing and duplicate slashes are ignored.
	 */
	public static UniformPath convert(String uniformPath) {
		return UniformPath.parse(uniformPath);
	}

	/**
	 * Converts the given string path, which is relative to the root of the given type, to a {@link UniformPath} of
	 * this type. A leading type prefix is accepted as well.
	 */
	public static UniformPath convert(UniformPath.EType type, String uniformPath) {
		return UniformPath.ofType(type, uniformPath);
	}

	/** Converts the given string to a relative {@link UniformPath}. */
	public static UniformPath convertRelative(String relativePath) {
		return UniformPath.relative(relativePath);
	}

	/** Converts all given string paths, keeping their order. */
	public static List<UniformPath> convertCollection(Collection<String> uniformPaths) {
		List<UniformPath> result = new ArrayList<>(uniformPaths.size());
		for (String uniformPath : uniformPaths) {
			result.add(convert(uniformPath));
		}
		return result;
	}

	/** Converts the paths of the given list back to their string form. */
	public static <T extends Serializable> PairList<String, T> convertPairList(PairList<UniformPath, T> values) {
		PairList<String, T> result = new PairList<>(values.size());
		for (int i = 0; i < values.size(); i++) {
			result.add(values.getFirst(i).toString(), values.getSecond(i));
		}
		return result;
	}
}
