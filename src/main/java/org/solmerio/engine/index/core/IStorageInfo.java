package org.solmerio.engine.index.core;

import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;

/** Interface exposing info necessary to access project storages. */
public interface IStorageInfo {

	/** Returns the internal project id. */
	InternalProjectId getInternalId();

	/** Returns the primary public project id. */
	PublicProjectId getPrimaryPublicId();

	/** Return project storage system handle */
	ProjectStorageSystem getProjectStorageSystem();

	/** Return global storage system handle */
	GlobalStorageSystem getGlobalStorageSystem();

}
