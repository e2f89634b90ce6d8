package org.solmerio.engine.index.resource.metrics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.solmerio.engine.persistence.store.util.StorageStringAbbreviator;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Base class for the metric directory which handles serialization. */
public abstract class MetricDirectoryIndexBase extends IndexBase {

	/** Constructor meeting the infrastructure's requirements. */
	protected MetricDirectoryIndexBase(IStore store) {
		super(store);
	}

	/** Deserialize the given byte[] value into a {@link MetricDirectoryEntry}. */
	private @Nullable MetricDirectoryEntry deserializeMetricDirectoryEntry(byte[] value,
			StorageStringAbbreviator abbreviator) throws StorageException {
		// A missing key reads as null and becomes a null entry in the results.
		if (value == null) {
			return null;
		}

		try (DataInputStream dis = new DataInputStream(new ByteArrayInputStream(value))) {
			return MetricsSerializationUtils.deserializeMetricDirectoryEntry(dis, abbreviator);
		} catch (IOException e) {
			// Read failures are rethrown as StorageException.
			throw new StorageException(e);
		}
	}

	/** Serialize the given {@link MetricDirectoryEntry} into a byte[] array. */
	private byte[] serializeMetricDirectoryEntry(MetricDirectoryEntry value, Map<String, Integer> abbreviationMap)
			throws StorageException {
		try (ByteArrayOutputStream bos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(bos)) {
			MetricsSerializationUtils.serializeMetricDirectoryEntry(value, dos, abbreviationMap);
			// Flush so every written byte is in bos before toByteArray copies it.
			dos.flush();
			return bos.toByteArray();
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	/**
	 * Retrieve the {@link MetricDirectoryEntry} or <code>null</code> for each of the given uniform paths.
	 * 
	 * @return the retrieval result, which is in the same order as given <i>uniformPaths</i>
	 */
	public List<@Nullable MetricDirectoryEntry> getMetricDirectoryEntries(List<String> uniformPaths)
			throws StorageException {

		StorageStringAbbreviator abbreviator = store.getAbbreviator();
		List<byte[]> abbreviations = uniformPathsToSegmentedByteArrays(uniformPaths, abbreviator);
		// Holds one result per requested path, in request order, with null for paths that have no
		// entry.
		List<MetricDirectoryEntry> results = new ArrayList<>(uniformPaths.size());
		for (byte[] serializedEntry : store.get(abbreviations)) {
			results.add(deserializeMetricDirectoryEntry(serializedEntry, abbreviator));
		}

		return results;
	}

	/**
	 * Retrieve the {@link MetricDirectoryEntry} or <code>null</code> for the given uniform path.
	 */
	public @Nullable MetricDirectoryEntry getMetricDirectoryEntry(String uniformPath) throws StorageException {
		return getMetricDirectoryEntries(List.of(uniformPath)).get(0);
	}

	/**
	 * Store the {@link MetricDirectoryEntry} for the given uniform paths. Abbreviates the
	 * uniform paths and the {@link MetricDirectoryEntry#getChildMetricsMap()}.
	 */
	public void setMetricDirectoryEntries(PairList<String, MetricDirectoryEntry> uniformPathsWithEntries)
			throws StorageException {

		PairList<byte[], byte[]> serializedEntries = new PairList<>(uniformPathsWithEntries.size());
		StorageStringAbbreviator abbreviator = store.getAbbreviator();

		// build mapping from uniform path to abbreviation value, including child metrics
		HashSet<String> uniformPaths = new HashSet<>(uniformPathsWithEntries.size());
		for (Pair<String, MetricDirectoryEntry> entry : uniformPathsWithEntries) {
			MetricDirectoryEntry metricDirectoryEntry = entry.getSecond();
			// Uses the entry's own uniform path here, while the store key below comes from the
			// pair's first element.
			uniformPaths.add(metricDirectoryEntry.getUniformPath());
			uniformPaths.addAll(metricDirectoryEntry.getChildMetricsMap().keySet());
		}
		Map<String, Integer> abbreviationLookup = abbreviator.buildAbbreviationMap(uniformPaths);
		for (Pair<String, MetricDirectoryEntry> entry : uniformPathsWithEntries) {
			serializedEntries.add(new Pair<>(
					uniformPathToSegmentedByteArray(entry.getFirst(), abbreviator),
					serializeMetricDirectoryEntry(entry.getSecond(), abbreviationLookup)));
		}

		// All entries are written in a single put.
		store.put(serializedEntries);
	}

	/** Transforms a list of uniform paths into a list of abbreviated byte arrays. */
	private List<byte[]> uniformPathsToSegmentedByteArrays(List<String> uniformPaths,
			final StorageStringAbbreviator abbreviator) throws StorageException {
		return CollectionUtils.mapWithException(uniformPaths,
				uniformPath -> uniformPathToSegmentedByteArray(uniformPath, abbreviator));
	}

	/**
	 * Transforms a given uniform path into an abbreviated byte array.
	 */
	private byte[] uniformPathToSegmentedByteArray(String uniformPath, StorageStringAbbreviator abbreviator)
			throws StorageException {
		// An empty or null-free empty path maps to an empty key.
		if (StringUtils.isEmpty(uniformPath)) {
			// an empty path maps to an empty key
			return new byte[0];
		}
		// A trailing slash is stripped first, so "src/a/" and "src/a" give the same key. Each
		// segment is then abbreviated to one integer, so a three-segment path becomes a list of
		// three integers.
		String[] pathSegments = UniformPathUtils
				.splitPath(StringUtils.stripSuffix(uniformPath, "/"));
		List<Integer> abbreviatedStrings = abbreviator.abbreviate(Arrays.asList(pathSegments));
		return ByteArrayUtils.serializeIntegerList(abbreviatedStrings);
	}

	/**
	 * Store the {@link MetricDirectoryEntry} for the given uniform path. Abbreviates the
	 * uniform path. Note: use {@link #setMetricDirectoryEntries(PairList)} for bulk
	 * operations.
	 */
	public void setMetricDirectoryEntry(String uniformPath, MetricDirectoryEntry metricDirectoryEntry)
			throws StorageException {
		// Single-entry convenience; each call builds its own abbreviation map and does its own
		// put.
		setMetricDirectoryEntries(PairList.from(uniformPath, metricDirectoryEntry));
	}

	/** Removes the keys with the given paths. */
	public void removeMetricDirectoryEntries(List<String> uniformPaths) throws StorageException {
		store.remove(uniformPathsToSegmentedByteArrays(uniformPaths, store.getAbbreviator()));
	}

	/** Retrieves the {@link MetricDirectoryEntry}s beginning with the given list of uniform path prefixes. */
	public List<MetricDirectoryEntry> getMetricDirectoryEntriesForUniformPathPrefixes(List<String> uniformPathPrefixes)
			throws StorageException {
		// Range queries are switched on for the store before scanning and stay on afterwards.
		store.setAllowRangeQueries(true);
		final StorageStringAbbreviator abbreviator = store.getAbbreviator();
		// Prefixes are encoded the same way as stored keys, so they are compared against keys in
		// the same encoding.
		List<byte[]> preparedPrefixes = uniformPathsToSegmentedByteArrays(uniformPathPrefixes, abbreviator);
		final List<MetricDirectoryEntry> results = new ArrayList<>();
		ExceptionHandlingKeyValueCallbackBase callback = new ExceptionHandlingKeyValueCallbackBase() {

			@Override
			protected void callbackWithException(byte[] logicalKey, byte[] value) throws StorageException {
				// Results follow the order in which the store reports matches.
				results.add(deserializeMetricDirectoryEntry(value, abbreviator));
			}
		};

		store.scan(preparedPrefixes, callback);
		callback.throwCaughtException();
		return results;
	}

}
