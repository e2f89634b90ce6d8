package org.solmerio.engine.service.resource;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.Set;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.shared.ContainerInfo;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.resource.resolution_strategy.ResourceResolutionStrategyFactory;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * A service that returns the full container info for a given uniform path. The full container info is the merged
 * container info contained in all projects.
 */
@Path("api/directories")
public class GlobalResourceContainerInfoService extends ApiBase {

    /**
     * Returns the full container info for a given uniform path at the head of each project's default branch. If the
     * merged container info is empty, the parent paths are tried until a non-empty container info or the root is
     * reached.
     * <p>
     * Only projects which are visible to the user are considered when merging the containers.
     */
    @GET
    @Operation(summary = "Get all project's directories", description = "Returns global container info by merging container info from all projects.", tags = {
            "Project", "Metrics" })
    @RequiresGlobalPermission(EGlobalPermission.CREATE_METRIC_THRESHOLD_CONFIGURATIONS)
    public ContainerInfo getGlobalContainerInfo(
            @Parameter(description = "The uniform path of the parent directory.") @QueryParam("uniform-path") UniformPath path)
            throws StorageException {
        String pathOfParentDirectory = path.toString();
        ContainerInfo resultContainerInfo = getMergedContainerInfoOfAllProjects(pathOfParentDirectory);

        // Walks up one level per step, e.g. "src/a/b" to "src/a" to "src" to "". It stops at the
        // first non-empty merge or after the root was tried. An empty result at the root is
        // returned as is.
        while (!pathOfParentDirectory.isEmpty() && resultContainerInfo.isEmpty()) {
            pathOfParentDirectory = UniformPathUtils.getParentPath(pathOfParentDirectory);
            resultContainerInfo = getMergedContainerInfoOfAllProjects(pathOfParentDirectory);
        }
        return resultContainerInfo;
    }

    private static HistoryAccessOption getHistoryAccessOptionForProjectAtHead(
            ProjectStorageSystem projectStorageSystem) throws StorageException {
        // Each project is read at the head of its own default branch, so the projects may use
        // different branches.
        CommitDescriptorIndex commitDescriptorIndex = projectStorageSystem.openProjectIndex(CommitDescriptorIndex.class,
                null);
        String defaultBranchName = commitDescriptorIndex.getDefaultBranchName();
        return HistoryAccessOption.readHead(defaultBranchName);
    }

    private ContainerInfo getMergedContainerInfoOfAllProjects(String uniformPath) throws StorageException {
        ContainerInfo resultContainerInfo = new ContainerInfo(uniformPath);
        // Projects the user cannot see contribute nothing, not even root containers.
        for (ProjectInfo project : getPermissions().getVisibleProjects()) {
            mergeContainerInfoOfCurrentProjectIntoResult(uniformPath, getIndexLayer(), resultContainerInfo, project);
        }
        return resultContainerInfo;
    }

    /**
     * Merges the container info of the current project into the result container info.
     *
     * @param uniformPath
     *            The uniform path to get the container info for
     * @param resultContainerInfo
     *            The result container info with all merged containers so far
     * @param project
     *            The container info of this project that shall be merged into the result
     */
    private static void mergeContainerInfoOfCurrentProjectIntoResult(String uniformPath, IndexLayer indexLayer,
            ContainerInfo resultContainerInfo, ProjectInfo project) throws StorageException {

        // The same path both selects the resolution strategy and is queried with it.
        ContainerInfo projectContainerInfo = getContainerInfoOfProject(indexLayer, project, uniformPath, uniformPath);

        // A project without container info at this path is skipped inside mergeContainerInfo.
        mergeContainerInfo(projectContainerInfo, resultContainerInfo);

        // Add all top-level container to the merged container if the real
        // project container lies deeper in the hierarchy (below the uniform path)
        // --> required for not empty check or result tree is returned
        if (StringUtils.isEmpty(uniformPath)) {
            addContainerAtRoot(indexLayer, resultContainerInfo, project, UniformPath.EType.NON_CODE);
            addContainerAtRoot(indexLayer, resultContainerInfo, project, UniformPath.EType.ISSUES);
            addContainerAtRoot(indexLayer, resultContainerInfo, project, UniformPath.EType.TEST_IMPLEMENTATION);
            addContainerAtRoot(indexLayer, resultContainerInfo, project, UniformPath.EType.TEST_EXECUTION);
            addContainerAtRoot(indexLayer, resultContainerInfo, project, UniformPath.EType.TEST_QUERY);
            addContainerAtRoot(indexLayer, resultContainerInfo, project, UniformPath.EType.SPEC_ITEMS);
        }
    }

    /**
     * @see #mergeContainerInfoOfCurrentProjectIntoResult
     */
    private static void addContainerAtRoot(IndexLayer indexLayer, ContainerInfo resultContainerInfo,
            ProjectInfo project, UniformPath.EType uniformPathType) throws StorageException {
        // The type prefix is used both for the lookup and as the child entry added to the root.
        String prefix = uniformPathType.getPrefix();
        ContainerInfo containerInfo = getContainerInfoOfProject(indexLayer, project, prefix, prefix);
        // A type appears at the root only if this project's strategy returns container info for
        // its prefix.
        if (containerInfo != null) {
            resultContainerInfo.insertOrUpdateChildContainer(prefix, prefix);
        }
    }

    private static ContainerInfo getContainerInfoOfProject(IndexLayer indexLayer, ProjectInfo project,
            String uniformPath, String uniformPathForContainerSelection) throws StorageException {
        ProjectStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(project);
        HistoryAccessOption historyAccessOption = getHistoryAccessOptionForProjectAtHead(projectStorageSystem);
        return ResourceResolutionStrategyFactory
                .getStrategy(UniformPathCompatibilityUtil.convert(uniformPathForContainerSelection),
                        projectStorageSystem)
                .getContainerInfoForPath(UniformPathCompatibilityUtil.convert(uniformPath), historyAccessOption);
    }

    /**
     * A null project container is ignored, leaving the result unchanged.
     */
    private static void mergeContainerInfo(ContainerInfo projectContainerInfo, ContainerInfo resultContainerInfo) {
        if (projectContainerInfo == null) {
            return;
        }
        Set<String> resultContainerInfoChildren = resultContainerInfo.getChildren();

        for (String projectChildEntry : projectContainerInfo.getChildren()) {
            mergeContainerInfoEntry(projectChildEntry, projectContainerInfo, resultContainerInfoChildren,
                    resultContainerInfo);
        }
    }

    private static void mergeContainerInfoEntry(String projectChildEntry, ContainerInfo projectContainerInfo,
            Set<String> resultContainerInfoChildren, ContainerInfo resultContainerInfo) {
        String projectChildEntryHash = projectContainerInfo.getHash(projectChildEntry);
        // If a same-named child is already in the result and either side marks it as a container,
        // the entry keeps the hash "container:", so it stays a directory. Two plain files with the
        // same name keep the later project's hash.
        if (hasElementAlreadyBeenAdded(projectChildEntry, resultContainerInfoChildren, resultContainerInfo,
                projectChildEntryHash)) {
            projectChildEntryHash = "container:";
        }
        resultContainerInfo.insertOrUpdateChildElementWithHash(projectChildEntry, projectChildEntryHash);
    }

    private static boolean hasElementAlreadyBeenAdded(String projectChildEntry,
            Set<String> resultContainerInfoChildren, ContainerInfo resultContainerInfo,
            String projectChildEntryHash) {
        // Both parts are needed: a new name is never forced to container, and an existing file
        // only becomes a container when the incoming entry is one.
        return resultContainerInfoChildren.contains(projectChildEntry) && (
                resultContainerInfo.childIsAContainer(projectChildEntry) || projectChildEntryHash
                        .startsWith("container:"));
    }
}
