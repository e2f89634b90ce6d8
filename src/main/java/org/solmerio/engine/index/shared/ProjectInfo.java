package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Information about a project as stored in the project index: its internal ID, public IDs (the
 * first being the primary one), name, parent and state flags.
 */
@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
public class ProjectInfo implements Comparable<ProjectInfo>, Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The internal ID. */
	@JsonProperty("internalId")
	private final InternalProjectId internalId;

	/** The ID used for external storage, may be null. */
	@JsonProperty("externalStorageProjectMappingId")
	private final @Nullable ExternalStorageProjectMappingId externalStorageProjectMappingId;

	/** The project's name. */
	@JsonProperty("name")
	private String name;

	/** The public IDs; the first is the primary one. */
	@JsonProperty("publicIds")
	private final List<PublicProjectId> publicIds;

	/** The internal ID of the parent project, may be null. */
	@JsonProperty("parentProjectId")
	private final @Nullable InternalProjectId parentProjectId;

	/** The description, may be null. */
	@JsonProperty("description")
	private @Nullable String description;

	/** Creation time in milliseconds. */
	@JsonProperty("creationTimestamp")
	private long creationTimestamp;

	/** Whether the project is being deleted. */
	@JsonProperty("deleting")
	private boolean deleting = false;

	/** Whether the project is being reanalyzed. */
	@JsonProperty("reanalyzing")
	private boolean reanalyzing = false;

	/** Whether the data of another project is being copied into this one. */
	@JsonProperty("copyingData")
	private boolean copyingData = false;

	/** Constructor. */
	@JsonCreator
	public ProjectInfo(@JsonProperty("internalId") InternalProjectId internalId,
			@JsonProperty("externalStorageProjectMappingId") ExternalStorageProjectMappingId externalStorageProjectMappingId,
			@JsonProperty("name") String name, @JsonProperty("publicIds") List<PublicProjectId> publicIds,
			@JsonProperty("parentProjectId") InternalProjectId parentProjectId,
			@JsonProperty("description") String description,
			@JsonProperty("creationTimestamp") long creationTimestamp) {
		this.internalId = internalId;
		this.externalStorageProjectMappingId = externalStorageProjectMappingId;
		this.name = name;
		this.publicIds = new ArrayList<>(publicIds);
		this.parentProjectId = parentProjectId;
		this.description = description;
		this.creationTimestamp = creationTimestamp;
	}

	/** @see #internalId */
	public InternalProjectId getInternalId() {
		return internalId;
	}

	/** @see #externalStorageProjectMappingId */
	public ExternalStorageProjectMappingId getExternalStorageProjectMappingId() {
		return externalStorageProjectMappingId;
	}

	/** @see #name */
	public String getName() {
		return name;
	}

	/** @see #name */
	public void setName(String name) {
		this.name = name;
	}

	/** @see #publicIds */
	public List<PublicProjectId> getPublicIds() {
		return publicIds;
	}

	/** Returns the primary public ID, i.e. the first one. */
	@JsonIgnore
	public PublicProjectId getPrimaryPublicId() {
		return publicIds.get(0);
	}

	/** @see #parentProjectId */
	@JsonIgnore
	public Optional<InternalProjectId> getParentProjectId() {
		return Optional.ofNullable(parentProjectId);
	}

	/** @see #description */
	public String getDescription() {
		return description;
	}

	/** @see #description */
	public void setDescription(String description) {
		this.description = description;
	}

	/** @see #creationTimestamp */
	public long getCreationTimestamp() {
		return creationTimestamp;
	}

	/** @see #creationTimestamp */
	public void setCreationTimestamp(long creationTimestamp) {
		this.creationTimestamp = creationTimestamp;
	}

	/** @see #deleting */
	public boolean isDeleting() {
		return deleting;
	}

	/** @see #deleting */
	public void setDeleting(boolean deleting) {
		this.deleting = deleting;
	}

	/** @see #reanalyzing */
	public boolean isReanalyzing() {
		return reanalyzing;
	}

	/** @see #reanalyzing */
	public void setReanalyzing(boolean reanalyzing) {
		this.reanalyzing = reanalyzing;
	}

	/** @see #copyingData */
	public void setCopyingData(boolean copyingData) {
		this.copyingData = copyingData;
	}

	/** Returns the ID of the project, i.e. its internal ID. */
	@JsonIgnore
	public InternalProjectId getId() {
		return internalId;
	}

	/** Returns whether the project is being deleted or reanalyzed. */
	@JsonIgnore
	public boolean isDeletingOrReanalyzing() {
		return deleting || reanalyzing;
	}

	/** Orders by primary public ID, then internal ID. */
	@Override
	public int compareTo(ProjectInfo other) {
		int result = getPrimaryPublicId().compareTo(other.getPrimaryPublicId());
		if (result != 0) {
			return result;
		}
		return internalId.compareTo(other.internalId);
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		return other instanceof ProjectInfo otherInfo && internalId.equals(otherInfo.internalId);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return internalId.hashCode();
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return getPrimaryPublicId() + " (" + internalId + ")";
	}
}
