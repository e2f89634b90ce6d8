/*
 * Returns the nodes of the project's commit trees as JSON, optionally limited to trees whose store
 * name contains the given repository ID, and always leaving out stores whose name contains "/
 * detailed". Nodes from all matching trees are merged into one list, converted to
 * CommitTreeNodeData, and sorted by their commit descriptor in reverse natural order. Unlike the
 * text dump services, it builds its result directly and does not go through a dump writer.
 */
package com.melnevo.service.debug;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.solmerio.engine.index.repository.committree.CommitTree;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.api.doc.EServiceType;
import org.solmerio.engine.service.api.doc.ServiceType;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Dump the revisions and their corresponding timestamps in the commit tree of the given project.
 */
@Path("api/projects/{project}/debug/commit-tree-nodes")
@ServiceType(EServiceType.DEBUG)
public class CommitTreeNodesService extends ApiBase {
	private static final String REPOSITORY_ID_PARAMETER_DESCRIPTION = "When provided will only dump the commit tree " +
			"for the given repository, instead of all repository trees.";
	private static final String REPOSITORY_ID_PARAMETER_NAME = "repository-id";

	/** Service to run the dump. */
	@GET
	@Operation(summary = "Get commit trees", description = "Returns the commit tree data for a project. It excludes " +
			"the nodes from the detailed commit tree. Use the debug/commit-tree service to get the full detailed " +
			"information.", tags = "Debugging")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces(MediaType.APPLICATION_JSON)
	public List<CommitTreeNodeData> getDumpCommitTree(
			@Parameter(description = REPOSITORY_ID_PARAMETER_DESCRIPTION) @QueryParam(REPOSITORY_ID_PARAMETER_NAME) String repositoryId)
			throws StorageException {
		List<CommitTreeNodeData> result = new ArrayList<>();

		Map<String, CommitTree> trees = IndexUtils.listCommitTrees(getProjectStorageSystem(), true);
		trees.forEach((storeName, commitTree) -> {
			// A null or empty repository ID keeps every tree; otherwise the match is a substring
			// test on the store name, so an ID that is part of another store's name matches that
			// store too.
			if (StringUtils.isEmpty(repositoryId) || storeName.contains(repositoryId)) {
				// exclude "detailed" trees from the list
				if (!storeName.contains("/ detailed")) {
					// Every node of the tree is converted through the CommitTreeNodeData
					// constructor, which copies its revision, timestamps, branch, state and
					// parents.
					result.addAll(CollectionUtils.map(commitTree.getAllNodes(), CommitTreeNodeData::new));
				}
			}
		});

		// Sorting reads the package-visible commit field; nodes lacking an adjusted timestamp
		// carry -1 in that descriptor.
		result.sort(Comparator.<CommitTreeNodeData, CommitDescriptor>comparing(a -> a.commit).reversed());

		return result;
	}

}
