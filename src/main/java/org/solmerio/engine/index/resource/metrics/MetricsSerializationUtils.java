package org.solmerio.engine.index.resource.metrics;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageStringAbbreviator;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * Utility methods to (de-)serialize parts of metrics that are not simply values.
 */
public class MetricsSerializationUtils {

	/**
	 * Serializes the metric directory entry into the data output,
	 * replacing uniformPaths by their abbreviations.
	 */
	public static void serializeMetricDirectoryEntry(MetricDirectoryEntry entry, DataOutputStream out, Map<String, Integer> abbreviationMap) throws IOException, StorageException {
		// Layout: path abbreviation, value array, child count, then each child's path abbreviation
		// and value array. The map must hold the entry path and every child path, or unboxing a
		// null throws a NullPointerException.
		out.writeInt(abbreviationMap.get(entry.getUniformPath()));
		
		writeObjectArray(entry.getValues(), out);

		out.writeInt(entry.getChildMetricsMap().size());
		for (Map.Entry<String, Object[]> childEntry : entry.getChildMetricsMap().entrySet()) {
			out.writeInt(abbreviationMap.get(childEntry.getKey()));
			writeObjectArray(childEntry.getValue(), out);
		}
	}

	/**
	 * Deserializes a metric directory entry, replacing uniformPaths by their
	 * original representation.
	 */
	public static MetricDirectoryEntry deserializeMetricDirectoryEntry(DataInputStream in, StorageStringAbbreviator abbreviator) throws IOException, StorageException {
		// Reads in exactly the order serializeMetricDirectoryEntry writes. The ints resolve only
		// through the abbreviator that produced the writer's map.
		String uniformPath = abbreviator.unabbreviate(in.readInt());

		MetricDirectoryEntry entry = new MetricDirectoryEntry(uniformPath, readObjectArray(in));

		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			entry.setChildMetrics(abbreviator.unabbreviate(in.readInt()), readObjectArray(in));
		}

		return entry;
	}
	
	/** Writes an array of compact serializable objects to the output */
	public static void writeObjectArray(Object[] values, DataOutputStream out) throws IOException {
		// The length prefix lets readObjectArray size its array. Two values are written as the int
		// 2 followed by two compact objects. An empty array writes only 0.
		out.writeInt(values.length);
		for (Object value : values) {
			StorageUtils.writeCompactObject(value, out);
		}
	}
	
	/** Reads an array of compact serializable objects from the input */
	public static Object[] readObjectArray(DataInputStream in) throws IOException {
		// The size comes from the stream, so a zero count yields an empty array.
		int size = in.readInt();
		Object[] result = new Object[size];
		for (int i = 0; i < size; i++) {
			result[i] = StorageUtils.readCompactObject(in);
		}
		return result;
	}


}
