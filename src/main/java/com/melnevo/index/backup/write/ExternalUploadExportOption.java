package com.melnevo.index.backup.write;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * A rule for exporting external upload data: uploads of the target kind before the timestamp, on branches and
 * partitions matching the patterns, are exported with the given granularity.
 */
public record ExternalUploadExportOption(@JsonProperty("granularity") EExternalDataExportGranularity granularity,
		@JsonProperty("target") EExternalDataExportTarget target,
		@JsonProperty("beforeTimestamp") long beforeTimestamp,
		@JsonProperty("branchPattern") String branchPattern,
		@JsonProperty("partitionPattern") String partitionPattern) implements Serializable {

	/** Constructor. */
	@JsonCreator
	public ExternalUploadExportOption {
		// Canonical constructor, annotated for Jackson.
	}
}
