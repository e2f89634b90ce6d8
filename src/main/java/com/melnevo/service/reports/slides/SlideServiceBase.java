package com.melnevo.service.reports.slides;

import com.melnevo.index.quality_report.slides.ProjectBranchPath;

import jakarta.ws.rs.BadRequestException;

import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;

/**
 * Base for slide services. Each project referenced by a slide is resolved and permission-checked
 * individually, since one report may span several projects.
 */
public abstract class SlideServiceBase extends ApiBase {

	/**
	 * Resolves the project given by its public identifier and returns a {@link IStorageInfo} for that project.
	 */
	protected IStorageInfo resolveProjectAndReturnLocalStorageInfo(ProjectBranchPath projectBranchPath)
			throws StorageException {
		ProjectInfo projectInfo = resolveProject(projectBranchPath);
		return getLocalStorageInfo(projectInfo);
	}

	/** Resolves the project and checks that the current user may view it. */
	protected ProjectInfo resolveProject(ProjectBranchPath projectBranchPath) throws StorageException {
		PublicProjectId projectId = projectBranchPath.getProjectId();
		ProjectInfo resolvedProject = getIndexLayer().resolveProject(projectId);
		// An unknown project id is answered with a 400 rather than a 404.
		if (resolvedProject == null) {
			throw new BadRequestException("Project " + projectId + " does not exist.");
		}
		// Checked against the primary public id. A user without VIEW is rejected here, before any
		// project data is read.
		getPermissions().checkProjectPermission(resolvedProject.getPrimaryPublicId(), EProjectPermission.VIEW);
		return resolvedProject;
	}

	/**
	 * Returns a {@link IStorageInfo} for the given project.
	 */
	protected IStorageInfo getLocalStorageInfo(ProjectInfo projectInfo) throws StorageException {
		// The storage info pairs this project's storage with the shared global storage.
		return ReportUtils.createLocalStorageInfo(projectInfo, getProjectStorageSystem(projectInfo.getInternalId()),
				getGlobalStorageSystem());
	}

}
