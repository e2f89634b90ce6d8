package com.melnevo.index.findings.calculation;

import java.util.List;

import org.solmerio.engine.index.findings.FindingsSchema;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.IMelnevoServiceInfo;

/** The context of finding calculations of a service request: the project's storage and its finding types. */
public class FindingsCalculationInfo {

	/** The storage system of the project. */
	private final ProjectStorageSystem storageSystem;

	/** The finding type IDs of the project, loaded on first use. */
	private List<String> findingTypeIds;

	/** The findings schema of the project, loaded on first use. */
	private FindingsSchema findingsSchema;

	/** Creates the info for the project of the request. */
	public FindingsCalculationInfo(IMelnevoServiceInfo serviceInfo) {
		this(serviceInfo.getProjectStorageSystem());
	}

	/** Constructor. */
	public FindingsCalculationInfo(ProjectStorageSystem storageSystem) {
		this.storageSystem = storageSystem;
	}

	/** @see #storageSystem */
	public ProjectStorageSystem getStorageSystem() {
		return storageSystem;
	}

	/** Returns the findings schema of the project, loaded on first use. */
	public FindingsSchema getFindingsSchema() throws StorageException {
		if (findingsSchema == null) {
			findingsSchema = storageSystem.openProjectIndex(FindingsSchemaIndex.class, null).getFindingsSchema();
		}
		return findingsSchema;
	}

	/** Returns the IDs ("category/group") of all finding types of the project. */
	public List<String> getFindingTypeIds() throws StorageException {
		if (findingTypeIds == null) {
			findingTypeIds = storageSystem.openProjectIndex(FindingsSchemaIndex.class, null).getAllKeys();
		}
		return findingTypeIds;
	}
}
