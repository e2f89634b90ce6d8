/*
 * Serves a project's per-method code usage as a downloadable CSV. The GET handler resolves the
 * baseline and end commits from the query options and passes them, with the path prefix, to the
 * inherited createRelevantUsageInfos. The resulting list goes to CsvServiceUtils, whose writer
 * callback emits a header row and then one sorted row per method. The response is cached with an
 * ETag built from the analysis state and the request.
 */
package com.melnevo.service.usage;

import com.melnevo.index.testgap.MethodInfoBase;
import com.melnevo.index.testgap.abap.UsageInfo;
import com.melnevo.index.utils.CsvServiceUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.util.Comparator;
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
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.supercsv.io.CsvListWriter;

/**
 * Provides the project's code usage data as a CSV download.
 */
@Path("api/projects/{project}/code-usage/csv")
public class UsageCsvDownloadService extends UsageServiceBase {

	/**
	 * Column titles written once as the header row; their order must match the four values written
	 * for each row in createUsageCsvWriter.
	 */
	private static final String CSV_HEADER_UNIFORM_PATH = "Uniform Path";
	private static final String CSV_HEADER_METHOD_NAME = "Method Name";
	private static final String CSV_HEADER_METHOD_REGION = "Method Region";
	private static final String CSV_HEADER_EXECUTION_COUNT = "Execution Count";

	/**
	 * Returns the code usage data as CSV.
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Cache(maxAge = 1, eTagContributors = { AnalysisStateContributor.class, RequestContributor.class })
	@Operation(summary = "Get code usage data as csv", description = "Returns code usage information in a CSV file with the format 'Uniform Path;Method Name;Method Region;Execution Count'.", tags = "Code Usage")
	@Produces("text/csv")
	public Response getUsageDataAsCsv(@BeanParam TimeIntervalBasedServiceQueryOptions queryOptions,
			@Parameter(required = true, allowEmptyValue = true) @QueryParam("uniform-path") UniformPath pathPrefix)
			throws StorageException {
		// Index opening is wrapped in a lambda that both resolve calls receive; the null history
		// option is passed to openProjectIndex unchanged.
		IFactory<CommitDescriptorIndex, StorageException> factory = () -> openProjectIndex(
				CommitDescriptorIndex.class, null);
		CommitDescriptor baselineCommit = queryOptions.resolveBaselineCommit(factory);
		CommitDescriptor endCommit = queryOptions.resolveEndCommit(factory);

		// Each execution count is derived by the base class from the counts at both resolved
		// commits.
		List<UsageInfo> usageInfos = createRelevantUsageInfos(pathPrefix, baselineCommit, endCommit);
		return CsvServiceUtils.createCsvResponse("code-usage",
				writer -> createUsageCsvWriter(usageInfos, writer));
	}

	private static void createUsageCsvWriter(List<UsageInfo> usageInfos, CsvListWriter csvListWriter)
			throws IOException {
		csvListWriter
				.writeHeader(
						CSV_HEADER_UNIFORM_PATH,
						CSV_HEADER_METHOD_NAME,
						CSV_HEADER_METHOD_REGION,
						CSV_HEADER_EXECUTION_COUNT);

		// Sorts in place, changing the list built above; List.sort is stable, so entries with the
		// same path and method name keep their index order. Example: a/B with method run and a/A
		// with method zeta come out as a/A zeta, then a/B run.
		usageInfos.sort(Comparator.comparing(MethodInfoBase::getUniformPath)
				.thenComparing(info -> info.getMethodInfo().getMethodName()));
		for (UsageInfo entry : usageInfos) {
			// One row per method, in header order; the region is written through its toString and
			// the count as the raw long value.
			csvListWriter.write(
					entry.getUniformPath(),
					entry.getMethodInfo().getMethodName(),
					entry.getAssociatedRegion().toString(),
					entry.getExecutionCount());
		}
	}
}
