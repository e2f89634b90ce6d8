/*
 * Immutable JSON data object for one entry in the architecture overview. It holds the path, the
 * pending change type, a repository flag, violation and orphan counts, the finding creation
 * setting as readable text, and the creation and modification timestamps. The property name
 * constants tie each field's annotation to the matching creator parameter, so written and read
 * JSON use the same keys. Equality and hashing depend only on path and change type.
 */
package com.melnevo.service.architecture;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.commons.architecture.EFindingCreationType;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * DTO used to display an overview of architecture changes for the UI.
 */
@ExportToTypeScript
public class ArchitectureOverviewInfo {
	/**
	 * Each constant is used twice, once on a field and once on a creator parameter, keeping both
	 * keys identical.
	 */
	private static final String UNIFORM_PATH_PROPERTY = "uniformPath";
	private static final String CHANGE_TYPE_PROPERTY = "changeType";
	private static final String IS_REPOSITORY_ARCHITECTURE_PROPERTY = "isRepositoryArchitecture";
	private static final String ORPHANS_PROPERTY = "orphans";
	private static final String VIOLATIONS_PROPERTY = "violations";
	private static final String FINDING_CREATION_PROPERTY = "findingCreation";
	private static final String CREATION_TIMESTAMP_PROPERTY = "creationTimestamp";
	private static final String MODIFICATION_TIMESTAMP_PROPERTY = "modificationTimestamp";


	@JsonProperty(UNIFORM_PATH_PROPERTY)
	private final String uniformPath;

	@JsonProperty(CHANGE_TYPE_PROPERTY)
	private final EArchitecturePendingChangeType changeType;

	@JsonProperty(IS_REPOSITORY_ARCHITECTURE_PROPERTY)
	private final boolean isRepositoryArchitecture;
	@JsonProperty(ORPHANS_PROPERTY)
	private final int orphans;
	@JsonProperty(VIOLATIONS_PROPERTY)
	private final int violations;
	@JsonProperty(FINDING_CREATION_PROPERTY)
	private final String findingCreation;

	@JsonProperty(CREATION_TIMESTAMP_PROPERTY)
	private final long creationTimestamp;

	@JsonProperty(MODIFICATION_TIMESTAMP_PROPERTY)
	private final long modificationTimestamp;

	/**
	 * Converts the finding creation type to its readable name before delegating, so a null
	 * findingCreation throws NullPointerException here. Violations come before orphans in both
	 * constructors' parameter lists.
	 */
	public ArchitectureOverviewInfo(String uniformPath, EArchitecturePendingChangeType changeType,
			boolean isRepositoryArchitecture, int violations, int orphans,
			EFindingCreationType findingCreation, long creationTimestamp, long modificationTimestamp) {
		this(uniformPath, changeType, isRepositoryArchitecture, violations, orphans,
				findingCreation.getReadableName(), creationTimestamp, modificationTimestamp);
	}

	/**
	 * Jackson builds instances through this constructor, with findingCreation arriving as the
	 * readable text rather than the enum.
	 */
	@JsonCreator
	public ArchitectureOverviewInfo(@JsonProperty(UNIFORM_PATH_PROPERTY) String uniformPath,
			@JsonProperty(CHANGE_TYPE_PROPERTY) EArchitecturePendingChangeType changeType,
			@JsonProperty(IS_REPOSITORY_ARCHITECTURE_PROPERTY) boolean isRepositoryArchitecture,
			@JsonProperty(VIOLATIONS_PROPERTY) int violations,
			@JsonProperty(ORPHANS_PROPERTY) int orphans,
			@JsonProperty(FINDING_CREATION_PROPERTY) String findingCreation,
			@JsonProperty(CREATION_TIMESTAMP_PROPERTY) long creationTimestamp,
			@JsonProperty(MODIFICATION_TIMESTAMP_PROPERTY) long modificationTimestamp) {
		this.uniformPath = uniformPath;
		this.changeType = changeType;
		this.isRepositoryArchitecture = isRepositoryArchitecture;
		this.violations = violations;
		this.orphans = orphans;
		this.findingCreation = findingCreation;
		this.creationTimestamp = creationTimestamp;
		this.modificationTimestamp = modificationTimestamp;
	}

	public String getUniformPath() {
		return uniformPath;
	}

	public EArchitecturePendingChangeType getChangeType() {
		return changeType;
	}

	@Override
	public String toString() {
		// Yields, for example, "arch/a.architecture: MODIFY"; the counts and timestamps are not
		// shown.
		return uniformPath + ": " + changeType.name();
	}

	@Override
	public boolean equals(Object other) {
		// Two infos for the same path and change type are equal even when their counts, flags or
		// timestamps differ. A null uniformPath on this side throws NullPointerException.
		if (other instanceof ArchitectureOverviewInfo) {
			ArchitectureOverviewInfo otherChangeInfo = (ArchitectureOverviewInfo) other;
			return uniformPath.equals(otherChangeInfo.uniformPath)
					&& changeType.equals(otherChangeInfo.changeType);
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		// Uses the same two fields as equals, so equal objects always share a hash code.
		return uniformPath.hashCode() + changeType.hashCode();
	}

	/**
	 * The different change types the ArchitectureOverviewInfo represents.
	 */
	@ExportToTypeScript
	public enum EArchitecturePendingChangeType {
		/** A new architecture will be added */
		ADD,
		/** An existing architecture will be modified */
		MODIFY,
		/** An existing architecture will be deleted */
		DELETE,
		/** No change in pending release state */
		NONE
	}
}
