/*
 * Builds a treemap of the methods one test execution covers, setting apart those it has newly come
 * to cover between a baseline commit and an end commit. The GET handler delegates to
 * processTreemapRequest, which resolves both commits to history options and reads the covered
 * method ids at each point from the coverage index. Ids are resolved to method infos at the end
 * commit. The set difference end minus baseline gives the added methods, and both method
 * collections plus the baseline timestamp go to ChangeMethodsTreeMapBuilder. The built tree is
 * then laid out for the requested dimensions.
 */
package com.melnevo.service.metrics.treemap;

import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testgap.query.CoverageSourceQueryParameters;
import com.melnevo.index.testgap.treemap.TreeMapNode;
import com.melnevo.index.testimpact.CoverageUnitToMethodsMapIndex;
import com.melnevo.index.testimpact.MethodId;
import com.melnevo.index.testimpact.MethodIdIndex;
import com.melnevo.service.findings.DeltaAnalysisServiceBase;
import com.melnevo.service.metrics.treemap.builder.ChangeMethodsTreeMapBuilder;
import com.melnevo.service.metrics.treemap.builder.TreeMapBuilderException;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.cache.Cache;
import org.solmerio.engine.service.api.cache.RequestContributor;
import org.solmerio.engine.service.api.cache.etag.contributor.AnalysisStateContributor;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.resource.TimeIntervalBasedServiceQueryOptions;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.treemap.ITreeMapNode;
import org.solmerio.lib.commons.treemap.MixedTreeMapAlgorithm;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Generates a treemap which shows the changed methods covered by a test with testwise  coverage data.
 */
@Path("api/projects/{project}/test-executions/{testExecution}/related-changes/treemap")
public class ChangesRelatedToTestTreeMapService extends DeltaAnalysisServiceBase {

	/**
	 * Names the boolean query parameter. Because the handler binds it to a primitive boolean with
	 * no default, a request that omits it gets false.
	 */
	private static final String EXCLUDE_UNCHANGED_METHODS_PARAMETER_NAME = "exclude-unchanged-methods";

	/**
	 * Responses may be cached for 5 seconds, with the ETag built from the analysis state and the
	 * request itself.
	 */
	@GET
	@Cache(maxAge = 5, eTagContributors = { AnalysisStateContributor.class, RequestContributor.class })
	@Operation(summary = "Get change data of testwise coverage methods in treemap", description = "Retrieves the changes of methods covered by a test with testwise coverage data.", tags = "Test Gap Analysis", responses = {
			@ApiResponse(responseCode = "400", description = "Could not find actual commit for given branch at given timestamp."),
			@ApiResponse(responseCode = "404", description = "Found no testwise coverage data.") })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public TreeMapNode getTestGapTreemap(@BeanParam CoverageSourceQueryParameters coverageSourceParameters,
			@BeanParam TimeIntervalBasedServiceQueryOptions timeIntervalBasedParameters,
			@BeanParam TreemapDimensionQueryOptions treemapDimensionParameters,
			@PathParam("testExecution") UniformPath testExecution,
			@Parameter(description = "Parameter determining if only changed methods should be returned") @QueryParam(EXCLUDE_UNCHANGED_METHODS_PARAMETER_NAME) boolean excludeUnchangedMethods)
			throws StorageException {

		return processTreemapRequest(coverageSourceParameters, timeIntervalBasedParameters, treemapDimensionParameters,
				excludeUnchangedMethods, testExecution);
	}

	private TreeMapNode processTreemapRequest(CoverageSourceQueryParameters coverageSourceParameters,
			TimeIntervalBasedServiceQueryOptions timeIntervalBasedParameters,
			TreemapDimensionQueryOptions treemapDimensionParameters, boolean excludeUnchangedMethods,
			UniformPath testExecutionPath) throws StorageException {
		// Paths that are not test executions are rejected with a 400 before any index is opened.
		if (!testExecutionPath.isTestExecutionPath()) {
			throw new BadRequestException("The given path is not a test execution.");
		}

		// The baseline commit gives the start option and the end commit gives the now option. All
		// coverage and method lookups below use one of these two.
		HistoryAccessOption historyAccessOptionStart = determineHistoryOption(
				timeIntervalBasedParameters.getBaselineCommit());
		HistoryAccessOption historyAccessOptionNow = determineHistoryOption(
				timeIntervalBasedParameters.getEndCommit());

		Set<MethodId> testedNowMethodIds = getTestedMethodIds(coverageSourceParameters, testExecutionPath,
				historyAccessOptionNow);
		// Covered methods are resolved at the end commit and copied into a list, the form the
		// builder's first argument takes.
		List<AssociatedMethodInfo> testedMethodsNow = new ArrayList<>(
				getAssociatedMethodInfos(testedNowMethodIds, historyAccessOptionNow));

		Set<MethodId> testedStartMethodIds = getTestedMethodIds(coverageSourceParameters, testExecutionPath,
				historyAccessOptionStart);

		// Keeps ids covered now but not at the baseline. For example, now {a, b, c} against start
		// {b, d} gives {a, c}. Methods covered only at the baseline, like d, appear nowhere in the
		// treemap.
		Set<MethodId> addedMethodIds = CollectionUtils.differenceSet(testedNowMethodIds, testedStartMethodIds);

		// Added methods are resolved at the end commit, where their ids are known to have
		// coverage.
		Set<AssociatedMethodInfo> addedMethods = getAssociatedMethodInfos(addedMethodIds, historyAccessOptionNow);
		// The baseline option's timestamp is what the builder receives as its last passed test
		// timestamp.
		long lastPassedTestTimestamp = historyAccessOptionStart.getTimestamp();
		ChangeMethodsTreeMapBuilder treeMapBuilder = new ChangeMethodsTreeMapBuilder(testedMethodsNow, addedMethods,
				lastPassedTestTimestamp, excludeUnchangedMethods);

		TreeMapNode root;
		try {
			root = treeMapBuilder.buildTreeMap();
		} catch (TreeMapBuilderException e) {
			// Builder failures become a 500 with the original exception as cause.
			throw new InternalServerErrorException("Exception during creation of treemap.", e);
		}

		new MixedTreeMapAlgorithm().layout(root, treemapDimensionParameters.getDimension());
		return root;
	}

	/** Returns all methods which are tested by the executed tests at given revision,
	 * which result is dependent on the given coverage parameters. */
	private Set<MethodId> getTestedMethodIds(CoverageSourceQueryParameters coverageSourceParameters,
			UniformPath testUniformPath, HistoryAccessOption historyAccessOption) throws StorageException {
		// The coverage index is opened at the given history option, so the same test can yield
		// different method sets for the start and end commits.
		CoverageUnitToMethodsMapIndex coverageIndex = openProjectIndex(CoverageUnitToMethodsMapIndex.class,
				historyAccessOption);

		Set<MethodId> methodIds;
		// Either every partition in the index at that revision counts, or only the partitions
		// named in the request.
		if (coverageSourceParameters.useAllPartitions()) {
			methodIds = coverageIndex.getMethodsCoveredBy(testUniformPath, coverageIndex.getPartitions());
		} else {
			methodIds = coverageIndex.getMethodsCoveredBy(testUniformPath,
					coverageSourceParameters.getPartitions());
		}
		return methodIds;
	}

	/** Maps the given ids to {@link AssociatedMethodInfo} for the given history option. */
	private Set<AssociatedMethodInfo> getAssociatedMethodInfos(Set<MethodId> methodIds,
			HistoryAccessOption historyAccessOption) throws StorageException {
		// Resolution takes two steps at the same history option: ids become method locations
		// through the method id index, and those locations become method infos through the method
		// info index.
		MethodIdIndex methodIdIndex = openProjectIndex(MethodIdIndex.class, historyAccessOption);
		List<MethodLocation> methodLocations = methodIdIndex.getMethodLocations(methodIds);

		MethodInfoIndex methodInfoIndex = openProjectIndex(MethodInfoIndex.class, historyAccessOption);
		return methodInfoIndex.getAssociatedMethodInfosForExactPathsAndRegions(methodLocations, true);
	}
}
