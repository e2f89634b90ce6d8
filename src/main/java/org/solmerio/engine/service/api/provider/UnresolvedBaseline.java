package org.solmerio.engine.service.api.provider;

import jakarta.ws.rs.BadRequestException;

import java.util.Objects;

import org.solmerio.engine.index.baseline.BaselineIndex;
import org.solmerio.engine.index.baseline.BaselineInfo;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Represents a reference to a baseline that is not yet resolved.
 */
public final class UnresolvedBaseline {

	/** Constant representing a timestamp in the baseline index that does not exist. */
	public static final long TIMESTAMP_NO_BASELINE = -1;

	/**
	 * Exactly one form is in use: a named baseline has TIMESTAMP_NO_BASELINE here, and a timestamp
	 * baseline has a null name.
	 */
	private final long timestamp;
	private final String baselineName;

	/** Baseline referenced by timestamp */
	private UnresolvedBaseline(long timestamp) {
		this.timestamp = timestamp;
		this.baselineName = null;
	}

	/** Baseline referenced by name */
	private UnresolvedBaseline(String baselineName) {
		this.timestamp = TIMESTAMP_NO_BASELINE;
		this.baselineName = baselineName;
	}

	private boolean isNamedBaseline() {
		return baselineName != null;
	}

	@Override
	public String toString() {
		if (isNamedBaseline()) {
			return baselineName;
		}
		return Long.toString(timestamp);
	}

	/**
	 * Resolves this {@link UnresolvedBaseline} to its actual timestamp.
	 */
	public long resolve(ProjectStorageSystem projectStorageSystem) throws StorageException {

		// Timestamp baselines need no storage access and may return TIMESTAMP_NO_BASELINE.
		if (!isNamedBaseline()) {
			return timestamp;
		}

		BaselineIndex baselineIndex = projectStorageSystem.openProjectIndex(BaselineIndex.class, null);
		BaselineInfo baseline = baselineIndex.getBaseline(baselineName);
		if (baseline == null) {
			// An unknown name only fails here, at resolve time, as a 400; parsing never checks the
			// name.
			throw new BadRequestException("No such baseline: " + baselineName);
		}

		return baseline.getTimestamp();
	}

	/** Parses a given {@link String} into an {@link UnresolvedBaseline}. */
	public static UnresolvedBaseline parse(String baseline) {
		// Empty input gives a "no baseline" object, never null.
		if (StringUtils.isEmpty(baseline)) {
			return new UnresolvedBaseline(TIMESTAMP_NO_BASELINE);
		}

		// For example, "123" becomes timestamp 123, "-5" becomes TIMESTAMP_NO_BASELINE, and "v1.0"
		// becomes a named baseline. Digit strings beyond Long.MAX_VALUE make parseLong throw
		// NumberFormatException.
		if (baseline.matches("^-?\\d+$")) {
			if (baseline.startsWith("-")) {
				return new UnresolvedBaseline(TIMESTAMP_NO_BASELINE);
			}
			return new UnresolvedBaseline(Long.parseLong(baseline));
		} else {
			return new UnresolvedBaseline(baseline);
		}
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		UnresolvedBaseline that = (UnresolvedBaseline) o;
		// Digit-only strings always parse to timestamps, so a named baseline never equals a
		// timestamp one.
		return timestamp == that.timestamp && Objects.equals(baselineName, that.baselineName);
	}

	@Override
	public int hashCode() {
		return Objects.hash(timestamp, baselineName);
	}
}
