/*
 * Serves the test gap treemap over GET, which takes coverage sources as query parameters, and over
 * POST, which takes them as form parameters. Both routes feed one private path. That path checks
 * cross-annotation permissions, builds an ITgaRequest, fetches and assesses the method data, and
 * filters it. It then groups the methods into a node tree by file uniform path, shrinks an
 * oversized "BW Objects" subtree, and lays the tree out in the requested rectangle. The result is
 * wrapped with per-state counts, a ratio and request metadata. The static helpers keep no state,
 * so other code can call them with a request it has already built.
 */
package com.melnevo.service.metrics.treemap;

import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.assessment.AssessedTgaData;
import com.melnevo.index.testgap.assessment.AssessedTgaData.AssessedMethodData;
import com.melnevo.index.testgap.assessment.TgaAggregationUtils;
import com.melnevo.index.testgap.query.CoverageSourceFormParameters;
import com.melnevo.index.testgap.query.CoverageSourceParameterBase;
import com.melnevo.index.testgap.query.CoverageSourceQueryParameters;
import com.melnevo.index.testgap.query.ITgaRequest;
import com.melnevo.index.testgap.query.IssueTgaParameters;
import com.melnevo.index.testgap.query.TgaRequestQueryOptions;
import com.melnevo.index.testgap.treemap.MethodBasedTreeMapNode;
import com.melnevo.index.testgap.treemap.TestGapTreeMapWrapper;
import com.melnevo.index.testgap.treemap.TreeMapNodeBase;
import com.melnevo.service.issues.IssuesLastUpdatedContributor;
import com.melnevo.service.testgap.CrossAnnotationServiceBase;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.awt.Rectangle;
import java.util.Comparator;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.cache.Cache;
import org.solmerio.engine.service.api.cache.RequestContributor;
import org.solmerio.engine.service.api.cache.etag.contributor.AnalysisStateContributor;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.resource.TimeIntervalBasedServiceQueryOptions;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.treemap.ITreeMapNode;
import org.solmerio.lib.commons.treemap.MixedTreeMapAlgorithm;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.visitor.VisitorUtils;

/**
 * Test-Gap treemap service.
 */
@Path("api/projects/{project}/test-gaps/treemap")
public class TgaTreeMapService extends CrossAnnotationServiceBase {

	public static final String EXCLUDE_UNCHANGED_METHODS_PARAMETER_NAME = "exclude-unchanged-methods";

	public static final String EXCLUDE_UNCHANGED_METHODS_DOC = "Parameter determining if only changed methods should be returned";

	/**
	 * Returns a treemap containing all the methods and their test gap states within the requested reference time frame.
	 */
	@GET
	@Cache(maxAge = 5, eTagContributors = {AnalysisStateContributor.class, RequestContributor.class,
			IssuesLastUpdatedContributor.class})
	@Operation(summary = "Get test gap treemap", description = "Retrieves the test get treemap. For each method in "
			+ "the project, the treemap shows whether it was tested after its last change within the reference time " +
			"frame.", tags = "Test Gap Analysis", responses = {
			@ApiResponse(responseCode = "400", description = "Could not find actual commit for given branch at given " +
					"timestamp."),
			@ApiResponse(responseCode = "400", description = "Attempt to use timespan to retrieve execution treemap " +
					"of a single test run. Baseline timestamp and end timestamp have to be equal."),
			@ApiResponse(responseCode = "404", description = "Found no commits to be merged."),
			@ApiResponse(responseCode = "400", description = "Could not determine common merge base."),
			@ApiResponse(responseCode = "404", description = "Found no issue for the provided id."),
			@ApiResponse(responseCode = "409", description = "Found multiple issues for the provided id.")})
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public TestGapTreeMapWrapper getTestGapTreemap(@BeanParam CoverageSourceQueryParameters coverageSourceParameters,
												   @BeanParam IssueTgaParameters issueTgaParameters,
												   @BeanParam TimeIntervalBasedServiceQueryOptions timeIntervalBasedParameters,
												   @BeanParam TgaRequestQueryOptions tgaRequestParameters,
												   @BeanParam TreemapDimensionQueryOptions treemapDimensionParameters,
												   @Parameter(description = EXCLUDE_UNCHANGED_METHODS_DOC)
												   @QueryParam(EXCLUDE_UNCHANGED_METHODS_PARAMETER_NAME)
												   boolean excludeUnchangedMethods) throws StorageException {
		// GET differs from POST only in the coverage source parameter class and in carrying
		// @Cache, so only GET responses get the max-age and ETag handling.
		return processTreemapRequest(coverageSourceParameters, issueTgaParameters, timeIntervalBasedParameters,
				tgaRequestParameters, treemapDimensionParameters, excludeUnchangedMethods);
	}

	/**
	 * Returns a treemap containing all the methods and their test gap states within the requested reference time frame.
	 */
	@POST
	@Operation(summary = "Get test gap treemap", description = "Retrieves the test get treemap. For each method in "
			+ "the project, the treemap shows whether it was tested after its last change within the reference time " +
			"frame.", tags = "Test Gap Analysis", responses = {
			@ApiResponse(responseCode = "400", description = "Could not find actual commit for given branch at given " +
					"timestamp."),
			@ApiResponse(responseCode = "400", description = "Attempt to use timespan to retrieve execution treemap " +
					"of a single test run. Baseline timestamp and end timestamp have to be equal."),
			@ApiResponse(responseCode = "404", description = "Found no commits to be merged."),
			@ApiResponse(responseCode = "400", description = "Could not determine common merge base."),
			@ApiResponse(responseCode = "404", description = "Found no issue for the provided id."),
			@ApiResponse(responseCode = "409", description = "Found multiple issues for the provided id.")})
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public TestGapTreeMapWrapper postTestGapTreemap(@BeanParam CoverageSourceFormParameters coverageSourceParameters,
													@BeanParam IssueTgaParameters issueTgaParameters,
													@BeanParam TimeIntervalBasedServiceQueryOptions timeIntervalBasedParameters,
													@BeanParam TgaRequestQueryOptions tgaRequestParameters,
													@BeanParam TreemapDimensionQueryOptions treemapDimensionParameters,
													@Parameter(description = EXCLUDE_UNCHANGED_METHODS_DOC)
													@QueryParam(EXCLUDE_UNCHANGED_METHODS_PARAMETER_NAME)
													boolean excludeUnchangedMethods) throws StorageException {
		// POST has no @Cache, so its responses are built fresh on every call.
		return processTreemapRequest(coverageSourceParameters, issueTgaParameters, timeIntervalBasedParameters,
				tgaRequestParameters, treemapDimensionParameters, excludeUnchangedMethods);
	}

	private TestGapTreeMapWrapper processTreemapRequest(CoverageSourceParameterBase coverageSourceParameters,
														IssueTgaParameters issueTgaParameters,
														TimeIntervalBasedServiceQueryOptions timeIntervalBasedParameters,
														TgaRequestQueryOptions tgaRequestParameters,
														TreemapDimensionQueryOptions treemapDimensionParameters,
														boolean excludeUnchangedMethods) throws StorageException {
		// This runs before createTgaRequest and the data fetch, so an exception it throws ends the
		// call before any data is read.
		checkCrossAnnotationPermissions(coverageSourceParameters);
		ITgaRequest request = createTgaRequest(coverageSourceParameters, timeIntervalBasedParameters,
				tgaRequestParameters, issueTgaParameters);
		// The rectangle comes from TreemapDimensionQueryOptions, which is 4000 by 3000 when width
		// and height are omitted. The treemap root is the uniform path taken from the TGA request
		// options.
		return getTestGapTreemapWrapperFromTreemapRequest(request, treemapDimensionParameters.getDimension(),
				excludeUnchangedMethods, tgaRequestParameters.getUniformPath());
	}

	/**
	 * Order matters here: fetch, filter, build and scale the tree, lay it out, then count. The
	 * counts and the ratio come from the same filtered list that fed the tree.
	 */
	public static TestGapTreeMapWrapper getTestGapTreemapWrapperFromTreemapRequest(ITgaRequest request,
																				   Rectangle treemapDimensions,
																				   boolean excludeUnchangedMethods,
																				   UniformPath rootUniformPath) throws StorageException {
		// This is the only data fetch; every later step works on its result.
		AssessedTgaData assessedTestGapData = request.fetchAndAssessData();
		// The filtered list holds every matching method, including methods outside
		// rootUniformPath. The state counts therefore cover methods that the returned subtree may
		// not show.
		List<AssessedMethodData> methods =
				assessedTestGapData.getFilteredMethods(excludeUnchangedMethods, request.isExecutionOnly());
		MethodBasedTreeMapNode treemap = createTreeMap(methods, rootUniformPath);
		// Layout runs after createTreeMap has recalculated the aggregates and scaled the BW areas,
		// so the rectangles reflect the scaled sizes.
		new MixedTreeMapAlgorithm().layout(treemap, treemapDimensions);

		CounterSet<ETestGapState> stateCounter = TgaAggregationUtils.countStates(methods);
		// The ratio depends on whether the request is execution-only, and it is derived only from
		// the state counts.
		double ratio = TgaAggregationUtils.calculateRatio(request.isExecutionOnly(), stateCounter);
		return new TestGapTreeMapWrapper(treemap, stateCounter, ratio, request.getIndexAccessCommit(),
				request.getBaselineTimestamp(), request.getPartitions(), request.getCrossAnnotationProjects());
	}

	/**
	 * Creates a treemap from the list of methods and scales the ABAP BW nodes if needed.
	 */
	public static MethodBasedTreeMapNode createTreeMap(List<AssessedMethodData> methods, UniformPath rootUniformPath) {
		// Aggregates must be recalculated before scaling, because scaleAbapBwNodes reads the
		// aggregated areas of the root and of its BW child.
		MethodBasedTreeMapNode rootNode = buildTreeMapNodes(methods, rootUniformPath);
		rootNode.recalculateAreaAggregates();

		scaleAbapBwNodes(rootNode);

		return rootNode;
	}

	/**
	 * Scale ABAP BW node, if the area is larger than 50% of the root area.
	 */
	private static void scaleAbapBwNodes(MethodBasedTreeMapNode rootNode) {
		// Only a direct child of the returned root is checked. If rootUniformPath points below or
		// beside this child, no scaling happens.
		TreeMapNodeBase<Void> bwRootNode = rootNode.getChild("BW Objects");
		if (bwRootNode == null) {
			// there are no BW Objects
			return;
		}
		double rootArea = rootNode.getArea();
		double bwArea = bwRootNode.getArea();
		// Scaling is skipped when BW holds at most half the area. It is also skipped when BW is
		// the whole area, because nonBwArea would be 0 and the factor would shrink every leaf to
		// zero.
		if (bwArea <= 0.5 * rootArea || bwArea == rootArea) {
			// bwArea is already small => we do not need to scale
			return;
		}
		double nonBwArea = rootArea - bwArea;
		// Example: a root area of 100 with BW at 80 gives nonBwArea 20 and a factor of 0.25. The
		// BW leaves then sum to 20, which is half of the new root area of 40.
		double scaleFactor = nonBwArea / bwArea;
		// Only leaves are scaled, because inner node areas come from the aggregates recalculated
		// below. The cast requires every leaf under BW to be a MethodBasedTreeMapNode.
		VisitorUtils.<ITreeMapNode<Void>> visitLeaves(bwRootNode, n -> n.getChildren(), node -> {
			MethodBasedTreeMapNode treemapNode = (MethodBasedTreeMapNode) node;
			treemapNode.setArea(treemapNode.getArea() * scaleFactor);
		});
		// Without this second recalculation, the BW subtree and the root would still report the
		// areas they had before scaling.
		rootNode.recalculateAreaAggregates();
	}

	private static MethodBasedTreeMapNode buildTreeMapNodes(List<AssessedMethodData> methods,
															UniformPath rootUniformPath) {
		// The tree is built from an unnamed root so that any file path can hang below it.
		MethodBasedTreeMapNode root = new MethodBasedTreeMapNode();

		// Methods are added in location order, so siblings inside a file node follow that order.
		List<AssessedMethodData> sortedMethods =
				CollectionUtils.sort(methods, Comparator.comparing(AssessedMethodData::getLocation));
		for (AssessedMethodData method : sortedMethods) {
			// Methods from the same file resolve to the same node, which gathers them as children.
			MethodBasedTreeMapNode fileNode =
					MethodBasedTreeMapNode.findOrCreateNode(root, method.getLocation().getUniformPath());
			// Each method becomes its own leaf and carries its test gap state for coloring.
			fileNode.addChild(new MethodBasedTreeMapNode(method, method.getTestGapState()));
		}
		// The node for rootUniformPath is returned, not the full tree, so methods outside that
		// path are left out of the treemap.
		return MethodBasedTreeMapNode.findOrCreateNode(root, rootUniformPath.toString());
	}

}
