package com.melnevo.index.admin.instance_comparison.comparison;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;

/**
 * The result of comparing the key-value pairs of one contributor (a kind of data) between the local and the remote
 * instance: the keys found on one side only and the keys with differing values.
 */
public class InstanceComparisonResultBase implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The contributor. */
	@JsonProperty("contributor")
	private final String contributor;

	/** The differences, sorted by key. */
	@JsonProperty("differences")
	private final ArrayList<Difference> differences;

	/** Constructor. */
	@JsonCreator
	public InstanceComparisonResultBase(@JsonProperty("contributor") String contributor,
			@JsonProperty("differences") List<Difference> differences) {
		this.contributor = contributor;
		this.differences = new ArrayList<>(differences);
	}

	/** Returns the contributor. */
	public String getContributor() {
		return contributor;
	}

	/** Returns the differences, sorted by key. */
	public List<Difference> getDifferences() {
		return differences;
	}

	/** Whether both instances hold the same data. */
	public boolean isEqual() {
		return differences.isEmpty();
	}

	/**
	 * Compares the local and remote key-value pairs (either may be <code>null</code> for missing data). If only keys
	 * are compared, differing values are ignored.
	 */
	public static List<Difference> compare(Map<String, String> local, Map<String, String> remote,
			boolean keysOnly) {
		Map<String, String> localValues = Objects.requireNonNullElse(local, Map.of());
		Map<String, String> remoteValues = Objects.requireNonNullElse(remote, Map.of());
		TreeSet<String> keys = new TreeSet<>(localValues.keySet());
		keys.addAll(remoteValues.keySet());
		List<Difference> differences = new ArrayList<>();
		for (String key : keys) {
			boolean inLocal = localValues.containsKey(key);
			boolean inRemote = remoteValues.containsKey(key);
			if (inLocal != inRemote
					|| (!keysOnly && !Objects.equals(localValues.get(key), remoteValues.get(key)))) {
				differences.add(new Difference(key, localValues.get(key), remoteValues.get(key)));
			}
		}
		return differences;
	}

	/**
	 * A key whose value differs; a value is <code>null</code> if the key is missing on that side.
	 *
	 * @param key         the key
	 * @param localValue  the local value
	 * @param remoteValue the remote value
	 */
	public record Difference(@JsonProperty("key") String key, @JsonProperty("localValue") String localValue,
			@JsonProperty("remoteValue") String remoteValue) implements Serializable {

		/** Constructor. */
		@JsonCreator
		public Difference {
			// Canonical constructor, annotated for Jackson.
		}
	}
}
