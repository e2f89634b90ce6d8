package org.solmerio.engine.index.run.scheduling;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.solmerio.engine.index.run.worker.WorkerIndex;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * This filter can be used to conditionally pause scheduling for specific projects.
 */
@ExportToTypeScript
public class ProjectSchedulingFilter implements Serializable {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/**
	 * JSON key of the serialized form. Renaming it changes the field name written and read for
	 * this filter.
	 */
	private static final String SCHEDULING_MODE = "schedulingMode";

	@JsonProperty(SCHEDULING_MODE)
	private ESchedulingMode schedulingMode = ESchedulingMode.ALL;

	private static final String PAUSED_PROJECTS = "pausedProjects";

	@JsonProperty(PAUSED_PROJECTS)
	private final Set<IProjectId> pausedProjects = new HashSet<>();

	/**
	 * Sets the global scheduling mode.
	 */
	public void setSchedulingMode(ESchedulingMode schedulingMode) {
		this.schedulingMode = schedulingMode;
	}

	/**
	 * Disables scheduling for the given project until {@link #resumeProject} is called.
	 */
	public void pauseProject(InternalProjectId projectId) {
		pausedProjects.add(projectId);
	}

	/**
	 * Enables scheduling for the given project.
	 */
	public void resumeProject(InternalProjectId projectId) {
		pausedProjects.remove(projectId);
	}

	/**
	 * Returns true if scheduling is disabled for the given project.
	 */
	private boolean isProjectPaused(InternalProjectId projectId) {
		return pausedProjects.contains(projectId);
	}


	/**
	 * Returns true if scheduling is enabled for the given project. This is the case if neither the global nor the
	 * project-specific flag has been set.
	 */
	public boolean isSchedulable(InternalProjectId projectId) {
		// ALL consults only the pause set. MAINTENANCE_ONLY ignores the pause set and admits only
		// maintenance projects. PAUSED falls to the default and admits nothing.
		switch (schedulingMode) {
		case ALL:
			return !pausedProjects.contains(projectId);
		case MAINTENANCE_ONLY:
			return SchedulingConstants.isMaintenance(projectId);
		default:
			return false;
		}
	}

	/**
	 * Returns the global scheduling mode.
	 */
	public ESchedulingMode getSchedulingMode() {
		return schedulingMode;
	}

	/** Remove pauses for projects that are not visible anymore. */
	public void retainOnlyVisibleProjects(Collection<InternalProjectId> visibleProjectIds) {
		// Relies on equality between the stored ids and the given internal ids; pauses for any id
		// not in the collection are dropped.
		pausedProjects.retainAll(visibleProjectIds);
	}

	/** Resume scheduling on a paused project. */
	public static void resumeProjectIfPaused(InternalProjectId projectName, GlobalStorageSystem globalStorageSystem) throws StorageException {
		modifyProjectSchedulingFilter(globalStorageSystem, projectSchedulingFilter -> {
			// The filter is written back even when the project was not paused.
			if (projectSchedulingFilter.isProjectPaused(projectName)) {
				projectSchedulingFilter.resumeProject(projectName);
			}
		});
	}

	/** Modify the project scheduling filter. */
	public static void modifyProjectSchedulingFilter(GlobalStorageSystem globalStorageSystem,
													 Consumer<ProjectSchedulingFilter> schedulingFilterConsumer) throws StorageException {
		// Read-modify-write: the consumer's changes persist only through the set call below. If
		// the consumer throws, the stored filter is left unchanged.
		WorkerIndex workerIndex = globalStorageSystem.openGlobalIndex(WorkerIndex.class);
		ProjectSchedulingFilter schedulingFilter = workerIndex.getSchedulingFilterAccess().get();
		schedulingFilterConsumer.accept(schedulingFilter);
		workerIndex.getSchedulingFilterAccess().set(schedulingFilter);
	}

	/** Convert a filter to use public IDs instead of internal IDs. */
	public ProjectSchedulingFilter replaceInternalIdsByPublicIds(List<ProjectInfo> visibleProjects) {
		ProjectSchedulingFilter projectSchedulingFilter = new ProjectSchedulingFilter();
		projectSchedulingFilter.setSchedulingMode(schedulingMode);
		// Only paused projects that are still visible carry over, each mapped to its primary
		// public id. The mode is copied unchanged.
		Set<IProjectId> projectIds = visibleProjects.stream()
				.filter(visibleProject -> pausedProjects.contains(visibleProject.getInternalId()))
				.map(ProjectInfo::getPrimaryPublicId)
				.collect(Collectors.toSet());
		projectSchedulingFilter.addPausedProjects(projectIds);
		return projectSchedulingFilter;
	}

	private void addPausedProjects(Set<IProjectId> projectIds) {
		pausedProjects.addAll(projectIds);
	}

	/**
	 * Defines a scheduling mode.
	 */
	@ExportToTypeScript
	public enum ESchedulingMode {

		/** All jobs can be scheduled. */
		ALL("all jobs"),
		/** Only maintenance jobs can be scheduled. */
		MAINTENANCE_ONLY("maintenance jobs only"),
		/** No job can be scheduled. */
		PAUSED("no jobs");

		@JsonProperty("readableName")
		private final String readableName;
		
		private ESchedulingMode(String readableName) {
			this.readableName = readableName;
		}
		
		@Override
		public String toString() {
			// For example, ALL renders as "ALL ('all jobs')".
			return name() + " ('" + readableName + "')";
		}
	}
}
