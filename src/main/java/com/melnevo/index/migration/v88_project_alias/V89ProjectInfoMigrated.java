package com.melnevo.index.migration.v88_project_alias;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.shared.ProjectIdBase;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A project info in the current format (internal ID, name and public IDs), read from or written to
 * JSON of the current project info.
 */
public class V89ProjectInfoMigrated extends V89JsonObjectBase {

	/** Name of the internal ID property. */
	private static final String INTERNAL_ID_PROPERTY = "internalId";

	/** Name of the external storage mapping ID property. */
	private static final String EXTERNAL_STORAGE_PROJECT_MAPPING_ID_PROPERTY = "externalStorageProjectMappingId";

	/** The name of the project. */
	@JsonProperty("name")
	String name;

	/** The public IDs of the project; the first one is the primary ID. */
	@JsonProperty("publicIds")
	List<String> publicIds = new ArrayList<>();

	/** Constructor for JSON deserialization. */
	public V89ProjectInfoMigrated() {
		// filled by Jackson
	}

	/**
	 * Converts a project info of the format before aliases. The ID becomes the primary public ID and
	 * the alias the name. If the ID belongs to an existing project, its internal ID, storage mapping
	 * ID and further public IDs are kept where the legacy info does not give them.
	 */
	public V89ProjectInfoMigrated(V89ProjectInfoUnmigrated unmigrated, ProjectIndex projectIndex)
			throws StorageException {
		copyOtherProperties(unmigrated);
		Object oldName = getOtherProperties().remove("name");
		if (!StringUtils.isEmpty(unmigrated.alias)) {
			this.name = unmigrated.alias;
		} else if (oldName != null) {
			this.name = oldName.toString();
		} else {
			this.name = unmigrated.id;
		}
		if (unmigrated.id == null) {
			return;
		}
		publicIds.add(unmigrated.id);

		Optional<ProjectInfo> existingProject = projectIndex.tryResolveProject(new PublicProjectId(unmigrated.id));
		if (existingProject.isEmpty()) {
			return;
		}
		ProjectInfo projectInfo = existingProject.get();
		getOtherProperties().putIfAbsent(INTERNAL_ID_PROPERTY, projectInfo.getInternalId().toString());
		if (projectInfo.getExternalStorageProjectMappingId() != null) {
			getOtherProperties().putIfAbsent(EXTERNAL_STORAGE_PROJECT_MAPPING_ID_PROPERTY,
					projectInfo.getExternalStorageProjectMappingId().toString());
		}
		for (String publicId : CollectionUtils.map(projectInfo.getPublicIds(), ProjectIdBase::toString)) {
			if (!publicIds.contains(publicId)) {
				publicIds.add(publicId);
			}
		}
	}

	/** Returns the primary public ID or <code>null</code>. */
	String getPrimaryPublicId() {
		if (publicIds == null || publicIds.isEmpty()) {
			return null;
		}
		return publicIds.get(0);
	}
}
