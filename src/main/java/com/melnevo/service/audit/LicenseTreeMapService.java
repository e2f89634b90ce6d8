package com.melnevo.service.audit;

import com.melnevo.index.audit.analysis.copyrightlicense.CopyrightLicenseIndex;
import com.melnevo.service.metrics.treemap.FilteredTreeMapWrapper;
import com.melnevo.service.metrics.treemap.TreemapDimensionQueryOptions;
import com.melnevo.service.metrics.treemap.TreemapQueryOptions;
import com.melnevo.service.metrics.treemap.builder.TreeMapBuilderException;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.Set;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.cache.Cache;
import org.solmerio.engine.service.api.cache.RequestContributor;
import org.solmerio.engine.service.api.cache.etag.contributor.AnalysisStateContributor;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.resource.retrieval_strategy.IMetricRetrievalStrategy;
import org.solmerio.engine.service.resource.retrieval_strategy.MetricRetrievalStrategyFactory;
import org.solmerio.lib.commons.treemap.ITreeMapNode;
import org.solmerio.lib.commons.treemap.MixedTreeMapAlgorithm;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Service to retrieve licenses and third party modules treemap for an application.
 */
@Path("api/projects/{project}/audit/copyright-licenses/treemap")
@Cache(maxAge = 1, eTagContributors = { AnalysisStateContributor.class, RequestContributor.class})
public class LicenseTreeMapService extends ApiBase {

	/**
	 * Builds a treemap of the copyright licenses in the current application.
	 *
	 * @param uniformPath
	 *            The uniform path to retrieve licenses for.
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get copyright license treemap", description = "Builds a treemap of the copyright "
			+ "licenses in a system.", tags = "Audit")
	public FilteredTreeMapWrapper getCopyrightLicenses(
			@Parameter(description = "Uniform path to retrieve licenses for", required = true, allowEmptyValue = true) @QueryParam("uniform-path") UniformPath uniformPath,
			@BeanParam TreemapQueryOptions requestOptions, @BeanParam TreemapDimensionQueryOptions dimensionParams,
			@Parameter(description = LicenseService.CUSTOMER_LICENSE_DESCRIPTION) @QueryParam(LicenseService.CUSTOMER_LICENSE) Set<String> customerLicenses,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) "
					+ "for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit)
			throws StorageException, TreeMapBuilderException {

		// The same history option goes to the index and to the builder, so license data and
		// metrics are read at the same commit.
		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);
		CopyrightLicenseIndex licenseIndex = openProjectIndex(CopyrightLicenseIndex.class, historyAccessOption);

		// The strategy that supplies the metric entries is chosen from the uniform path, the
		// project and global storage, and the requesting user.
		IMetricRetrievalStrategy metricRetrievalStrategy = MetricRetrievalStrategyFactory.getStrategy(
				uniformPath, getProjectStorageSystem(), getGlobalStorageSystem(), getUser());
		LicenseTreeMapBuilder licenseTreeMapBuilder = new LicenseTreeMapBuilder(requestOptions.includePattern,
				requestOptions.excludePattern, metricRetrievalStrategy, historyAccessOption,
				requestOptions.areaMetricIndex, requestOptions.colorMetricIndex,
				requestOptions.colorMetricDefaultValue, requestOptions.baseColor, customerLicenses, licenseIndex);

		// getWrapper builds the tree and returns the wrapper created during that build, already
		// holding the new tree.
		FilteredTreeMapWrapper result = licenseTreeMapBuilder.getWrapper(uniformPath);
		// The layout result is not kept, so it must act on the wrapper's tree in place; the cast
		// relies on the builder's TreeMapNode being an ITreeMapNode.
		new MixedTreeMapAlgorithm().layout((ITreeMapNode) result.getTreemap(), dimensionParams.getDimension());

		return result;
	}

}
