/*
 * Turns the merged delta of the architecture metrics into container updates: added or changed keys
 * are grouped into uniform paths with their partitions, the raw metric values of each pair are
 * read in one batch, and each path gets a content digest of its partition and value text. Deleted
 * keys become paths to remove, except paths that also got a hash, and removals and hashes go to
 * ContainerIndexSynchronizer.updateContainers in one call.
 */
package org.solmerio.engine.index.resource.metrics.architecture;

import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.AnalysisStep;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.core.trigger.EAnalysisStepParameter;
import org.solmerio.engine.index.resource.ContainerIndex;
import org.solmerio.engine.index.resource.ContainerIndexSynchronizer;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.shared.ContainerInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Keeps the {@link ContainerIndex} ("dir") in line with the architecture paths (below
 * {@link ArchitectureMetricsUtils#ROOT_PATH_TO_ARCHITECTURES}) that have values in the "architecture-metrics" index.
 * The hash of such an element is the digest of its metric values.
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class ArchitectureContainerIndexSynchronizer extends AnalysisStepBase {

	/** The delta of the architecture metrics. */
	@DeltaSource(value = MetricsIndex.class, indexName = "architecture-metrics")
	private KeyDelta architectureMetricsDelta;

	/** The architecture metrics. */
	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "architecture-metrics")
	private MetricsIndex architectureMetricsIndex;

	/** The containers. */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = "dir")
	private ContainerIndex containerIndex;

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		ListMap<String, String> changedPathsByPartition = architectureMetricsIndex
				.rawIndexKeysToPartitionToUniformMap(architectureMetricsDelta.getAddedOrChangedKeysAsBytes());
		// Flattens the map into pairs so that a single batch read can return the values in the
		// same order.
		PairList<String, String> partitionsAndPaths = new PairList<>();
		for (String partition : changedPathsByPartition.getKeys()) {
			for (String uniformPath : changedPathsByPartition.getCollection(partition)) {
				partitionsAndPaths.add(partition, uniformPath);
			}
		}
		// The list is read by position, so entry i holds the value of pair i of
		// partitionsAndPaths.
		List<byte[]> values = architectureMetricsIndex.getRawMetricValues(partitionsAndPaths);
		Map<String, StringBuilder> valuesByPath = new HashMap<>();
		for (int i = 0; i < partitionsAndPaths.size(); i++) {
			StringBuilder builder = valuesByPath.computeIfAbsent(partitionsAndPaths.getSecond(i),
					path -> new StringBuilder());
			// Each pair adds "partition=value;", e.g. partition p with bytes b gives "p=", the
			// Base64 text of b and ";", so all changed partitions of one path end up in one
			// string.
			builder.append(partitionsAndPaths.getFirst(i)).append('=');
			// A missing value still leaves "p=;", so the partition name still shapes the digest.
			if (values.get(i) != null) {
				builder.append(Base64.getEncoder().encodeToString(values.get(i)));
			}
			builder.append(';');
		}
		Map<String, String> hashesByPath = new HashMap<>();
		valuesByPath.forEach((path, builder) -> hashesByPath.put(path,
				ContainerInfo.calculateContentDigest(builder.toString())));

		// architecture metrics of a path are removed for all partitions at once, so a deleted key removes the element
		Set<String> deletedPaths = new HashSet<>(architectureMetricsIndex
				.rawIndexKeysToUniformPaths(architectureMetricsDelta.getDeletedKeysAsBytes()));
		// A path that is both deleted and added or changed in the merged deltas keeps its element
		// and takes the new hash instead.
		deletedPaths.removeAll(hashesByPath.keySet());
		ContainerIndexSynchronizer.updateContainers(containerIndex, List.copyOf(deletedPaths), hashesByPath);
	}
}
