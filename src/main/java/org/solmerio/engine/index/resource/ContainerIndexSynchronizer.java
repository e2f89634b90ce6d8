package org.solmerio.engine.index.resource;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.AnalysisStep;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.core.trigger.EAnalysisStepParameter;
import org.solmerio.engine.index.shared.ContainerInfo;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Keeps the {@link ContainerIndex} ("dir") in line with the elements of the {@link TokenElementIndex} ("content"):
 * every element is a child of its parent container, with the digest of its text as hash, and every container with
 * children is a child of its own parent. Containers without children are removed.
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class ContainerIndexSynchronizer extends AnalysisStepBase {

	/** The delta of the elements. */
	@DeltaSource(value = TokenElementIndex.class, indexName = "content")
	private KeyDelta contentDelta;

	/** The elements. */
	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "content")
	private TokenElementIndex contentIndex;

	/** The containers of the elements. */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = "dir")
	private ContainerIndex containerIndex;

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		List<String> changedPaths = contentDelta.getAddedOrChangedKeysAsStrings();
		List<TokenElementInfo> elements = contentIndex.getValues(changedPaths);
		Map<String, String> hashesByPath = new HashMap<>();
		for (int i = 0; i < changedPaths.size(); i++) {
			if (elements.get(i) != null) {
				hashesByPath.put(changedPaths.get(i), ContainerInfo.calculateContentDigest(elements.get(i).getText()));
			}
		}
		updateContainers(containerIndex, contentDelta.getDeletedKeysAsStrings(), hashesByPath);
	}

	/**
	 * Removes the deleted elements from their containers and inserts or updates the given elements (by uniform path,
	 * with their hashes), then updates all affected containers up to the root.
	 */
	public static void updateContainers(ContainerIndex containerIndex, List<String> deletedPaths,
			Map<String, String> hashesByPath) throws StorageException {
		Map<String, ContainerInfo> containers = new HashMap<>();
		// containers to update, deepest first, so that each one is final before its parent is updated
		TreeSet<String> touchedContainers = new TreeSet<>(
				Comparator.comparingInt(ContainerIndexSynchronizer::getDepth).reversed()
						.thenComparing(Comparator.naturalOrder()));

		for (String deletedPath : deletedPaths) {
			if (hashesByPath.containsKey(deletedPath)) {
				continue;
			}
			String parentPath = UniformPathUtils.getParentPath(deletedPath);
			loadContainer(containerIndex, containers, parentPath)
					.deleteChild(UniformPathUtils.getElementName(deletedPath));
			touchedContainers.add(parentPath);
		}
		for (Map.Entry<String, String> pathAndHash : hashesByPath.entrySet()) {
			String parentPath = UniformPathUtils.getParentPath(pathAndHash.getKey());
			loadContainer(containerIndex, containers, parentPath).insertOrUpdateChildElementWithHash(
					UniformPathUtils.getElementName(pathAndHash.getKey()), pathAndHash.getValue());
			touchedContainers.add(parentPath);
		}

		PairList<String, ContainerInfo> containersToStore = new PairList<>();
		List<String> containersToRemove = new ArrayList<>();
		while (!touchedContainers.isEmpty()) {
			String path = touchedContainers.pollFirst();
			ContainerInfo container = containers.get(path);
			updateDeepestRelativePath(container);
			if (container.isEmpty()) {
				containersToRemove.add(path);
			} else {
				containersToStore.add(path, container);
			}
			if (path.isEmpty()) {
				continue;
			}
			String parentPath = UniformPathUtils.getParentPath(path);
			ContainerInfo parent = loadContainer(containerIndex, containers, parentPath);
			String name = UniformPathUtils.getElementName(path);
			if (container.isEmpty()) {
				parent.deleteChild(name);
			} else {
				parent.insertOrUpdateChildContainer(name, container.getDeepestRelativePathWithMoreThanOneChild());
			}
			touchedContainers.add(parentPath);
		}

		if (!containersToRemove.isEmpty()) {
			containerIndex.removeValues(containersToRemove);
		}
		if (!containersToStore.isEmpty()) {
			containerIndex.setValues(containersToStore);
		}
	}

	/**
	 * Sets the deepest relative path of a container whose only child is a container: that child and its own deepest
	 * path, e.g. "java/org" for "src/main" whose only child is "java" whose only child is "org".
	 */
	private static void updateDeepestRelativePath(ContainerInfo container) {
		String deepestRelativePath = "";
		if (container.size() == 1) {
			String child = container.getChildren().iterator().next();
			if (container.childIsAContainer(child)) {
				String childDeepestPath = StringUtils.stripPrefix(container.getHash(child),
						ContainerInfo.CONTAINER_HASH_PREFIX);
				deepestRelativePath = UniformPathUtils.concatenate(child, childDeepestPath);
			}
		}
		container.setDeepestRelativePathWithMoreThanOneChild(deepestRelativePath);
	}

	/** Returns the container with the path, loaded from the index or created, and keeps it in the map. */
	private static ContainerInfo loadContainer(ContainerIndex containerIndex, Map<String, ContainerInfo> containers,
			String path) throws StorageException {
		ContainerInfo container = containers.get(path);
		if (container == null) {
			container = containerIndex.getValue(path);
			if (container == null) {
				container = new ContainerInfo(path);
			}
			containers.put(path, container);
		}
		return container;
	}

	/** Returns the number of segments of the path; 0 for the root. */
	private static int getDepth(String path) {
		if (path.isEmpty()) {
			return 0;
		}
		return UniformPathUtils.splitPath(path).length;
	}
}
