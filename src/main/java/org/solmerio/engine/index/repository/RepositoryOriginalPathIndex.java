package org.solmerio.engine.index.repository;

import com.google.common.base.Preconditions;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * (partial) index to map uniform paths to the original repository paths. The
 * reverse of this mapping is not unique as some paths in the repository might
 * not exist as a uniform path (e.g., paths ending in
 * '{@value UniformPathUtils#SEPARATOR}').
 */
@Index(name = RepositoryOriginalPathIndex.INDEX_NAME, options = {
		EStorageOption.BRANCHED, EStorageOption.COMPRESSED }, valueClasses = {
				String.class })
public class RepositoryOriginalPathIndex extends IndexBase
		implements IProjectIndex {

	/** Name of the index. */
	public static final String INDEX_NAME = "original-repo-paths";

	/** Constructor. */
	public RepositoryOriginalPathIndex(IStore store) {
		super(store);
	}

	/**
	 * Look up the original repository path corresponding to the given uniform
	 * path.
	 * 
	 * @return a map of paths, mapped from the given uniform paths (as keys), to
	 *         the original repository paths (as values).
	 */
	public Map<String, String> getRepositoryPaths(String repositoryIdentifier,
			String... uniformPaths) throws StorageException {
		return getRepositoryPaths(repositoryIdentifier,
				Arrays.asList(uniformPaths));
	}

	/**
	 * Look up the original repository path corresponding to the given uniform
	 * path.
	 * 
	 * @return a map of paths, mapped from the given uniform paths (as keys), to
	 *         the original repository paths (as values).
	 */
	public Map<String, String> getRepositoryPaths(String repositoryIdentifier,
			List<String> uniformPaths) throws StorageException {
		// zipAsMap pairs values by position. This relies on the store returning one value per key,
		// in the order of the keys. Duplicate uniform paths collapse into one map entry.
		List<String> repositoryPaths = store
				.getWithStrings(getKeys(repositoryIdentifier, uniformPaths))
				.stream().map(StringUtils::bytesToString)
				.collect(Collectors.toList());

		return CollectionUtils.zipAsMap(uniformPaths, repositoryPaths);
	}
	
	/**
	 * Create a {@link RepositoryOriginalPathView} restricted to the provided
	 * repository to avoid repeatedly passing the same `repositoryIdentifier`.
	 */
	public RepositoryOriginalPathView createView(String repositoryIdentifier) {
		// The view is an inner instance bound to this index, so it reads through this index's
		// store.
		return new RepositoryOriginalPathView(repositoryIdentifier);
	}

	/**
	 * Add all given paths mapped from the uniform path to the original
	 * repository path.
	 * 
	 * @param repositoryIdentifier
	 *            The identifier of the repository. Must not contain the
	 *            character '{@value UniformPathUtils#SEPARATOR}' as it is used
	 *            for the key of the index.
	 */
	public void addAll(String repositoryIdentifier,
			Map<String, String> uniformToRepositoryPaths)
			throws StorageException {
		// An identifier containing the separator would make keys ambiguous. For example,
		// identifier "a" SEP "b" with path "c" gives the same key as identifier "a" with path "b"
		// SEP "c".
		checkRepositoryIdentifier(repositoryIdentifier);

		// Keys are the UTF-encoded "identifier SEP uniformPath" strings, and values are the
		// encoded repository paths.
		store.put(new PairList<>(
				CollectionUtils.map(uniformToRepositoryPaths,
						uniformPath -> StringUtils
								.stringToBytes(getKey(repositoryIdentifier, uniformPath)),
				StringUtils::stringToBytes)));
	}

	/**
	 * Removes the uniform paths specified from the index for the given
	 * repository, as the respective mappings are no longer relevant.
	 * 
	 * @param repositoryIdentifier
	 *            The identifier of the repository. Must not contain the
	 *            character '{@value UniformPathUtils#SEPARATOR}' as it is used
	 *            for the key of the index.
	 */
	public void removeAll(String repositoryIdentifier, String... uniformPaths)
			throws StorageException {
		removeAll(repositoryIdentifier, Arrays.asList(uniformPaths));
	}

	/**
	 * Removes the uniform paths specified from the index for the given
	 * repository, as the respective mappings are no longer relevant.
	 * 
	 * @param repositoryIdentifier
	 *            The identifier of the repository. Must not contain the
	 *            character '{@value UniformPathUtils#SEPARATOR}' as it is used
	 *            for the key of the index.
	 */
	public void removeAll(String repositoryIdentifier, List<String> uniformPaths)
			throws StorageException {
		checkRepositoryIdentifier(repositoryIdentifier);

		// Keys are built exactly as in addAll, so only mappings of this repository are removed.
		store.removeWithStrings(getKeys(repositoryIdentifier, uniformPaths));
	}

	/**
	 * Generate all keys for the given repository and the given list of uniform
	 * paths.
	 */
	private static List<String> getKeys(String repositoryIdentifier,
			List<String> uniformPaths) {
		return uniformPaths.stream()
				.map(uniformPath -> getKey(repositoryIdentifier, uniformPath))
				.collect(Collectors.toList());
	}

	/**
	 * Get the key to use for the store. Simple concatenation of the repository
	 * identifier and the uniform path.
	 */
	private static String getKey(String repositoryIdentifier, String uniformPath) {
		// The uniform path may itself contain separators. Only the identifier has to be free of
		// them for the key to stay unambiguous.
		return repositoryIdentifier + UniformPathUtils.SEPARATOR
				+ uniformPath;
	}

	/**
	 * Check whether the repository identifier can be safely used for the key of
	 * the index.
	 */
	private static void checkRepositoryIdentifier(String repositoryIdentifier) {
		// Fails with IllegalArgumentException if the separator is present. A null identifier
		// raises a NullPointerException from contains.
		Preconditions.checkArgument(
				!repositoryIdentifier.contains(UniformPathUtils.SEPARATOR));
	}
	
	/**
	 * A view of the {@link RepositoryOriginalPathIndex} restricted to a given repository identifier,
	 * thus, freeing the user from passing the identifier to every method call.
	 */
	public class RepositoryOriginalPathView {
		
		/** The repository identifier. */
		private final String repositoryIdentifier;

		private RepositoryOriginalPathView(String repositoryIdentifier) {
			this.repositoryIdentifier = repositoryIdentifier;
		}

		/**
		 * @return a map of paths, mapped from the given uniform paths (as keys),
		 *		  to the original repository paths (as values).
		 */
		public Map<String, String> getRepositoryPaths(List<String> uniformPaths) throws StorageException {
			// Delegates to the outer index with the identifier fixed at creation.
			return RepositoryOriginalPathIndex.this.getRepositoryPaths(repositoryIdentifier, uniformPaths);
		}
	}
}
