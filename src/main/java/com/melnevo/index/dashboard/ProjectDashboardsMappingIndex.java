package com.melnevo.index.dashboard;

import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/** Global index mapping a project ID to the qualified names of the dashboards referring to it. */
@Index(name = ProjectDashboardsMappingIndex.INDEX_NAME, options = EStorageOption.BACKUP, valueClasses = HashSet.class)
public class ProjectDashboardsMappingIndex extends SerializationBasedValueIndex<HashSet<String>>
		implements IGlobalIndex {

	/** The index name. */
	public static final String INDEX_NAME = "project-dashboards-mapping";

	/** Constructor. */
	public ProjectDashboardsMappingIndex(IStore store) {
		super(store);
	}

	/** Returns the qualified names of the dashboards referring to the project. */
	public Set<String> getDashboardsForProject(PublicProjectId projectId) throws StorageException {
		HashSet<String> dashboards = getValue(projectId.toString());
		if (dashboards == null) {
			return new HashSet<>();
		}
		return dashboards;
	}

	/** Records that the dashboard refers to the project. */
	public void addDashboard(PublicProjectId projectId, String qualifiedDashboardName) throws StorageException {
		HashSet<String> dashboards = new HashSet<>(getDashboardsForProject(projectId));
		if (dashboards.add(qualifiedDashboardName)) {
			setValue(projectId.toString(), dashboards);
		}
	}

	/** Removes the record that the dashboard refers to the project. */
	public void removeDashboard(PublicProjectId projectId, String qualifiedDashboardName) throws StorageException {
		HashSet<String> dashboards = new HashSet<>(getDashboardsForProject(projectId));
		if (!dashboards.remove(qualifiedDashboardName)) {
			return;
		}
		if (dashboards.isEmpty()) {
			removeValue(projectId.toString());
		} else {
			setValue(projectId.toString(), dashboards);
		}
	}
}
