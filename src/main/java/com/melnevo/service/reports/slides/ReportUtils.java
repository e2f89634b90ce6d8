/*
 * Static helpers shared by the slide services that turn a request's project-branch path into
 * storage inputs: a storage-info view over a project, a uniform path, a branch name and commit
 * descriptors. They also load formatted source code for a file, falling back to the parent commit
 * when the file is absent at the requested point.
 */
package com.melnevo.service.reports.slides;

import com.melnevo.index.quality_report.slides.ProjectBranchPath;

import java.util.EnumSet;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.resource.EExtendedResourceType;
import org.solmerio.engine.index.resource.ExtendedResourceTypeIndex;
import org.solmerio.engine.index.resource.FormattedTokenElementInfo;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.util.UnresolvedCommitDescriptorUtils;
import org.solmerio.engine.service.resource.TokenElementServiceUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

public class ReportUtils {

	/**
	 * Explanatory text for services without a top-level permission; project access is then checked
	 * per project, as SlideServiceBase.resolveProject does.
	 */
	public final static String SLIDE_SERVICES_REQUIRE_NO_PERMISSIONS_TOP_LEVEL = "This service has to access data " +
			"of potentially multiple projects that are part of this report. Therefore, permissions for specific " +
			"projects have to be checked manually";

	/**
	 * Returns an anonymous IStorageInfo that captures the three arguments; the ids are read from
	 * projectInfo on each call.
	 */
	public static IStorageInfo createLocalStorageInfo(ProjectInfo projectInfo, ProjectStorageSystem projectStorageSystem,
			GlobalStorageSystem globalStorageSystem) {
		return new IStorageInfo() {

			@Override
			public InternalProjectId getInternalId() {
				return projectInfo.getInternalId();
			}

			public PublicProjectId getPrimaryPublicId() {
				return projectInfo.getPrimaryPublicId();
			}

			@Override
			public ProjectStorageSystem getProjectStorageSystem() {
				return projectStorageSystem;
			}

			@Override
			public GlobalStorageSystem getGlobalStorageSystem() {
				return globalStorageSystem;
			}
		};
	}

	/**
	 * Builds the uniform path of the project's subdirectory specified by the given path.
	 *
	 * @return the uniform path within the project or, if no path is available, the code root
	 */
	public static @NonNull UniformPath determineUniformPath(ProjectBranchPath projectBranchPath) {
		// A non-empty path is converted through the compatibility utility; an empty path maps to
		// the code root.
		if (!StringUtils.isEmpty(projectBranchPath.getPath())) {
			return UniformPathCompatibilityUtil.convert(projectBranchPath.getPath());
		} else {
			return UniformPath.codeRoot();
		}
	}

	public static UnresolvedCommitDescriptor buildCommit(String branch, long timestamp) {
		// An empty branch is normalised to null, so the descriptor treats "" and null the same
		// way.
		if (branch == null || branch.isEmpty()) {
			branch = null;
		}
		return new UnresolvedCommitDescriptor(branch, timestamp);
	}

	public static String determineBranch(IStorageInfo projectStorageInfo, ProjectBranchPath projectBranchPath)
			throws StorageException {
		// Any non-null branch, even an empty string, is returned unchanged; only null falls
		// through to the default branch.
		if (projectBranchPath.getBranch() != null) {
			return projectBranchPath.getBranch();
		}

		// The commit descriptor index is opened with a null history option to read the default
		// branch name.
		return projectStorageInfo.getProjectStorageSystem()
				.openProjectIndex(CommitDescriptorIndex.class, null)
				.getDefaultBranchName();
	}

	/**
	 * Loads source code for a single file path. If the file does not exist at the given point in history, the content
	 * from the parent commit is used.
	 */
	public static FormattedTokenElementInfo loadSourceCodeForPath(String uniformPath,
																																IStorageInfo projectStorageInfo,
																																HistoryAccessOption historyAccessOption)
			throws StorageException {
		TokenElementIndex index = projectStorageInfo.getProjectStorageSystem()
				.openProjectIndex(TokenElementIndex.class, "content", historyAccessOption);
		TokenElementInfo content = index.getValue(uniformPath);
		// A null value means the file is absent at the requested point, so the content is taken
		// from the parent commit instead.
		if (content == null) {
			content = getContentBeforeFileDeletion(uniformPath, historyAccessOption, projectStorageInfo);
		}
		ExtendedResourceTypeIndex extendedResourceTypeIndex = projectStorageInfo.getProjectStorageSystem()
				.openProjectIndex(ExtendedResourceTypeIndex.class, historyAccessOption);
		// Resource types are read at the requested point even when the content came from the
		// parent commit.
		EnumSet<EExtendedResourceType> extendedResourceTypes = extendedResourceTypeIndex.getResourceTypes(uniformPath);

		return TokenElementServiceUtils.createFormattedElementInfo(content, historyAccessOption,
				projectStorageInfo.getProjectStorageSystem(), extendedResourceTypes);
	}

	/**
	 * Resolves the commit before the requested point on the same branch and reads the file content
	 * there; the result is still null if the file is absent in that commit too.
	 */
	private static TokenElementInfo getContentBeforeFileDeletion(String uniformPath,
																															 HistoryAccessOption historyAccessOption,
																															 IStorageInfo projectStorageInfo)
			throws StorageException {

		// Built from the branch and timestamp of the requested history access, with 1 selecting
		// the commit one step back.
		UnresolvedCommitDescriptor unresolvedParentCommitDescriptor =
				new UnresolvedCommitDescriptor(historyAccessOption.getBranchName(), historyAccessOption.getTimestamp(),
						1);
		// The commit descriptor index is handed over as a supplier, so it is opened only when
		// resolution needs it.
		CommitDescriptor parentCommit = UnresolvedCommitDescriptorUtils.resolve(unresolvedParentCommitDescriptor,
				() -> projectStorageInfo.getProjectStorageSystem().openProjectIndex(CommitDescriptorIndex.class,
						null));

		TokenElementIndex index = projectStorageInfo.getProjectStorageSystem()
				.openProjectIndex(TokenElementIndex.class, "content",
						IndexUtils.createReadHistoryAccessOption(parentCommit));
		// May return null when the file is also absent at the parent commit.
		return index.getValue(uniformPath);
	}

}
