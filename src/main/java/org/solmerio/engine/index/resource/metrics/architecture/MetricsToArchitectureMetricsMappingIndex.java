package org.solmerio.engine.index.resource.metrics.architecture;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.KeysOnlyIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StringKeyCollectingCallback;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Stores mappings between uniform paths and architecture paths. */
@Index(name = MetricsToArchitectureMetricsMappingIndex.INDEX_NAME, options = { EStorageOption.BRANCHED,
		EStorageOption.COMPRESSED })
public class MetricsToArchitectureMetricsMappingIndex extends KeysOnlyIndex implements IProjectIndex {

	/** Index name. */
	public static final String INDEX_NAME = "metric-to-arch-mapping";

	/**
	 * Every mapping is a key. It has the form "mappedPathToUniformPath<-sep->uniformPathToCombinedArchitecturePath".
	 */
	public static final String SEPARATOR = "<-sep->";

	/** This value is returned as mapping if no architecture is mapped. */
	public static final String NO_MAPPINGS = "--NO_MAPPING--";

	/** Constructor. */
	public MetricsToArchitectureMetricsMappingIndex(IStore store) {
		super(store);
	}

	/** Creates a mapping. */
	private static String createMapping(String path1, String path2) {
		return path1 + SEPARATOR + path2;
	}

	/** Splits a mapping such as "path1<-sep->path2" into an array ["path1", "path2"]. */
	public static String[] splitMapping(String mapping) {
		// The limit of 2 splits at the first separator only. The separator is read as a regular
		// expression, but none of its characters are special there. A key without the separator
		// gives a one-element array.
		return mapping.split(SEPARATOR, 2);
	}

	/** Given a list of mapped paths, passes them to the store. */
	public void setMappedPaths(List<String> mappings) throws StorageException {
		super.storeKeys(mappings);
	}

	/** Removes the mapped paths. */
	public void removeMappings(List<String> mappings) throws StorageException {
		super.removeKeys(mappings);
	}

	/** Returns all mapped paths (all keys) starting with the given prefix. */
	public List<String> getMappingsStartingWith(String prefix) throws StorageException {
		List<String> keys = new ArrayList<>();
		// Collects every key whose string bytes start with the prefix bytes.
		store.scanKeys(StringUtils.stringToBytes(prefix), new StringKeyCollectingCallback(keys));
		return keys;
	}

	/**
	 * Returns any key for the given list of prefixes that start with the given prefix as list of mappings.
	 */
	public List<String> getMappingsStartingWith(List<String> prefixes) throws StorageException {
		List<String> mappings = new ArrayList<>();
		for (String prefix : prefixes) {
			// Results are simply concatenated, so overlapping prefixes yield the same key more
			// than once.
			mappings.addAll(getMappingsStartingWith(prefix));
		}
		return mappings;
	}

	/** Removes all metric data for the given Architecture paths. */
	public void removeArchitectureMetricData(List<String> architecturePaths) throws StorageException {
		for (String path : architecturePaths) {
			// Each architecture's keys are looked up and removed in turn.
			removeMappings(getAllMappingsForArchitecture(path));
		}
	}

	/**
	 * Creates bidirectional mappings for the given file paths and their architecture paths.
	 * <p>
	 * Every file results in two mappings:
	 * <ul>
	 * <li>An inbound mapping from the file path to the architecture path: {@code fileName<-sep->archFileName}</li>
	 * <li>An outbound mapping from the architecture path to the file path: {@code archFileName<-sep->fileName}</li>
	 * </ul>
	 * </p>
	 *
	 * @param currentComponentPath
	 *            The currently matched component path.
	 * @param matchedFiles
	 *            A list of matched files for the given path.
	 */
	public static List<String> createMappings(String currentComponentPath, Collection<String> matchedFiles) {
		ArrayList<String> mappedPaths = new ArrayList<>();
		for (String matchedFile : matchedFiles) {
			// Each file yields two keys, so n files give 2n entries.
			String combinedPath = ArchitectureMetricsUtils.getCombinedPath(currentComponentPath, matchedFile);
			// inbound
			mappedPaths.add(createMapping(matchedFile, combinedPath));
			// outbound
			mappedPaths.add(createMapping(combinedPath, matchedFile));
		}
		return mappedPaths;
	}

	/** Inverts a key. E.g., "A<-sep->B" return "B<-sep->A". */
	public static String invertKey(String key) {
		String[] parts = splitMapping(key);
		return createMapping(parts[1], parts[0]);
	}

	/**
	 * Returns all mapping (keys) for a given architecture.
	 *
	 * @param architecture
	 *            The architecture path without the leading {@link ArchitectureMetricsUtils#ROOT_PATH_TO_ARCHITECTURES}
	 *            and slash, e.g, {@code pathToModel/component}
	 * @return All keys containing the given architecture in both, the inbound and outbound direction, e.g.,
	 *         {@code A<-sep->-architectures-/pathToModel/component/A.java} and
	 *         {@code -architectures-/pathToModel/component/A.java<-sep->A} .
	 */
	public List<String> getAllMappingsForArchitecture(String architecture) throws StorageException {
		String architecturePath = ArchitectureMetricsUtils.ROOT_PATH_TO_ARCHITECTURES + "/" + architecture;
		// Only keys with the architecture path in front can be found by prefix scan. Their inbound
		// counterparts, which start with the file path, are rebuilt by inversion instead.
		List<String> keys = getMappingsStartingWith(architecturePath);
		// The inverted list is built before it is appended, so the loop never sees its own
		// additions.
		keys.addAll(CollectionUtils.map(keys, MetricsToArchitectureMetricsMappingIndex::invertKey));
		return keys;
	}
}
