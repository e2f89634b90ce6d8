/*
 * Builds a CSV of impacted test counts for a time range split into fixed-size buckets. For each
 * bucket it opens the ImpactedTestsIndex as of the bucket end on the end commit's branch. It then
 * counts the tests whose code change reason lies after the bucket start, and returns the rows as a
 * file download.
 */
package com.melnevo.service.testimpact;

import com.melnevo.index.testimpact.ImpactedTestsIndex;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.util.MoreMediaTypes;
import org.solmerio.engine.service.api.util.ResponseUtils;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.resource.TimeIntervalBasedServiceQueryOptions;

/** Debug service returning the number of impacted tests per time interval as CSV. */
@Path("api/projects/{project}/debug/impacted-tests/count")
public class TestImpactCountDebugService extends ApiBase {

	/**
	 * Used as the Swagger description of the endpoint.
	 */
	private static final String DESCRIPTION = "Returns the number of impacted tests for the given time-range. "
			+ "The test are grouped into buckets of the given interval size.";

	/**
	 * Separates the columns of each row, while rows end with a plain newline.
	 */
	private static final char CSV_SEPARATOR_CHAR = ';';

	/** Retrieves impacted test statistics. */
	@Operation(
			summary = "Get impacted tests statistics",
			description = DESCRIPTION,
			tags = "Test Intelligence"
	)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Produces("text/csv")
	@GET
	public Response getImpactedTests(
			@BeanParam
			TimeIntervalBasedServiceQueryOptions timeIntervalOptions,
			@Parameter(description = "The interval in which impacted tests should be retrieved (in milliseconds)", required = true)
			@QueryParam("interval")
			int interval
	)
			throws StorageException {
		// A zero interval would never advance the loop below and a negative one would move it
		// backwards, so only positive values are accepted.
		if (interval <= 0) {
			throw new BadRequestException("The interval must be a positive number of milliseconds but was " + interval);
		}
		// Baseline and end may be given as unresolved commits and are resolved before their
		// timestamps are used.
		CommitDescriptor baseline = resolve(timeIntervalOptions.getBaselineCommit());
		CommitDescriptor end = resolve(timeIntervalOptions.getEndCommit());

		StringBuilder result = new StringBuilder();
		result.append("Start Timestamp").append(CSV_SEPARATOR_CHAR);
		result.append("End Timestamp").append(CSV_SEPARATOR_CHAR);
		result.append("Number of impacted tests").append("\n");

		// Buckets run from baseline to end; baseline 1000, end 3500 and interval 1000 give rows
		// 1000–2000, 2000–3000 and 3000–3500. If end is not after baseline, only the header is
		// returned.
		for (long intervalStartTimestamp = baseline.getTimestamp(); intervalStartTimestamp < end.getTimestamp(); intervalStartTimestamp += interval) {
			// Math.min trims the last bucket so that it never reaches past the end timestamp.
			long intervalEndTimestamp = Math.min(intervalStartTimestamp + interval, end.getTimestamp());
			// Each bucket reads the index at its own end time, always on the end commit's branch.
			HistoryAccessOption historyAccessOption = HistoryAccessOption.readTimestamp(end.getBranchName(), intervalEndTimestamp);
			ImpactedTestsIndex impactedTestsIndex = openProjectIndex(ImpactedTestsIndex.class, historyAccessOption);
			// A final copy of the loop variable is needed for use inside the lambda below.
			long finalIntervalStartTimestamp = intervalStartTimestamp;
			// All impacted tests in the snapshot are counted if their code change reason lies
			// after the bucket start.
			long numberOfImpactedTests = impactedTestsIndex.getAllImpactedTests().values().stream()
					.filter(impactedTest -> impactedTest.isCodeChangeReasonAfter(finalIntervalStartTimestamp)).count();
			result.append(intervalStartTimestamp).append(CSV_SEPARATOR_CHAR);
			result.append(intervalEndTimestamp).append(CSV_SEPARATOR_CHAR);
			result.append(numberOfImpactedTests).append("\n");
		}

		// The file name holds the resolved baseline, end and interval, for example
		// impacted_tests_1000_3500_1000.csv.
		return ResponseUtils.getFileDownloadResponse(result.toString(), MoreMediaTypes.TEXT_CSV_TYPE,
				"impacted_tests_" + baseline.getTimestamp() + "_" + end.getTimestamp() + "_" + interval + ".csv");
	}
}
