/*
 * Serves a REST endpoint that resolves a baseline and an end commit from the interval options and
 * collects usage infos for methods under the path prefix. It builds a tree in which each method
 * becomes a child of the node for its file, then lays the tree out for the requested dimension.
 * The response carries the tree, the highest execution count and the fraction of methods never
 * executed.
 */
package com.melnevo.service.metrics.treemap;

import com.melnevo.index.testgap.abap.UsageInfo;
import com.melnevo.index.testgap.treemap.MethodBasedTreeMapNode;
import com.melnevo.service.usage.UsageServiceBase;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.cache.Cache;
import org.solmerio.engine.service.api.cache.RequestContributor;
import org.solmerio.engine.service.api.cache.etag.contributor.AnalysisStateContributor;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.resource.TimeIntervalBasedServiceQueryOptions;
import org.solmerio.lib.commons.factory.IFactory;
import org.solmerio.lib.commons.treemap.MixedTreeMapAlgorithm;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Service that returns a treemap showing usage count per method.
 */
@Path("api/projects/{project}/code-usage/treemap")
public class UsageTreeMapService extends UsageServiceBase {

	/** Returns the usage treemap for the methods under the given path in the given time interval. */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Cache(maxAge = 1, eTagContributors = {
			AnalysisStateContributor.class, RequestContributor.class
	})
	@Operation(summary = "Get code usage treemap", description = "Returns a usage treemap. For each method under the selected uniform path, "
			+ "the treemap shows how often the method was executed in the specified time frame.", tags = "Code Usage")
	public UsageTreeMapWrapper getCodeUsageTreemap(
			@BeanParam TimeIntervalBasedServiceQueryOptions intervalOptions,
			@BeanParam TreemapDimensionQueryOptions dimensionOptions,
			@Parameter(required = true, allowEmptyValue = true) @QueryParam("uniform-path") UniformPath pathPrefix)
			throws StorageException {

		// The lambda opens the commit index only when a resolve call invokes it, so both
		// resolutions below share this one way of reaching the index.
		IFactory<CommitDescriptorIndex, StorageException> factory = () -> openProjectIndex(CommitDescriptorIndex.class,
				null);
		CommitDescriptor baselineCommit = intervalOptions.resolveBaselineCommit(factory);
		CommitDescriptor endCommit = intervalOptions.resolveEndCommit(factory);

		List<UsageInfo> usageInfos = createRelevantUsageInfos(pathPrefix, baselineCommit, endCommit);

		MethodBasedTreeMapNode treemap = createTreeMap(usageInfos);
		// Layout runs on the finished tree, after createTreeMap has recalculated the area
		// aggregates.
		new MixedTreeMapAlgorithm().layout(treemap, dimensionOptions.getDimension());

		// An empty list has no maximum, so the count falls back to 0.
		long maximumCount = usageInfos.stream().mapToLong(UsageInfo::getExecutionCount).max().orElse(0);

		return new UsageTreeMapWrapper(treemap, maximumCount, getUnusedPercentage(usageInfos));
	}

	/**
	 * Returns a fraction from 0 to 1, not a value scaled to 100; for example, 3 zero-count entries
	 * out of 4 give 0.75.
	 */
	private static double getUnusedPercentage(List<UsageInfo> usageInfos) {
		if (usageInfos.isEmpty()) {
			// With no methods at all, the result reports everything as unused.
			return 1;
		}

		// The cast makes the division floating point; integer division would turn 3 / 4 into 0.
		return (double) usageInfos.stream().filter(info -> info.getExecutionCount() == 0).count() / usageInfos.size();
	}

	private static MethodBasedTreeMapNode createTreeMap(List<UsageInfo> usageInfos) {
		MethodBasedTreeMapNode rootNode = buildTreeMapNodes(usageInfos);
		// Aggregates are recomputed only once, after every method node has been attached.
		rootNode.recalculateAreaAggregates();
		return rootNode;
	}

	private static MethodBasedTreeMapNode buildTreeMapNodes(List<UsageInfo> usageInfos) {
		// Sorts the caller's list in place; the later maximum and unused-fraction calculations do
		// not depend on order.
		Collections.sort(usageInfos);
		MethodBasedTreeMapNode root = new MethodBasedTreeMapNode();
		for (UsageInfo entry : usageInfos) {
			// Entries with the same uniform path reuse one file node, so all of that file's
			// methods become its children.
			MethodBasedTreeMapNode fileNode = MethodBasedTreeMapNode.findOrCreateNode(root, entry.getUniformPath());
			MethodBasedTreeMapNode methodNode = MethodBasedTreeMapNode.createMethodNode(entry);
			fileNode.addChild(methodNode);
		}
		return root;
	}

}
