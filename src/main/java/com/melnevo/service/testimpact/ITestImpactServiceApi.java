/*
 * Declares the Test Impact endpoints, which report the tests affected by a range of changes. There
 * are three forms: a GET returning tests already known to the server, a GET exporting that answer
 * as CSV, and a PUT that takes the caller's current tests with cluster ids and returns clusters.
 * Both getImpactedTests overloads share one path and differ by HTTP method and the request body.
 * The description constants feed the OpenAPI annotations.
 */
package com.melnevo.service.testimpact;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.index.testimpact.TiaRequestOptions;
import com.melnevo.service.testimpact.prioritization.PrioritizableTest;
import com.melnevo.service.testimpact.prioritization.PrioritizableTestCluster;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Response;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.cache.Cache;
import org.solmerio.engine.service.api.cache.RequestContributor;
import org.solmerio.engine.service.api.cache.etag.contributor.AnalysisStateContributor;
import org.solmerio.engine.service.api.logging.UncriticalStatusCode;
import org.solmerio.engine.service.api.versioning.PublicApi;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.sourcecode.coverage.TestWithClusterId;

/** The API of the Test Impact Service. */
public interface ITestImpactServiceApi {

	/**
	 * These are compile-time constants because annotation attributes such as description accept
	 * only constant expressions; the three endpoint texts below all begin with this sentence.
	 */
	String GENERIC_DESCRIPTION = "Returns an ordered list of test clusters that are impacted by the given changes.";

	/**
	 * Text for the GET endpoint: its answer is limited to tests the server already knows, so
	 * changed, added or deleted tests are not reflected and callers must cope with tests that no
	 * longer exist.
	 */
	String GET_DESCRIPTION = GENERIC_DESCRIPTION
			+ " The returned flat list of tests is a subset of all tests known to Melnevo. "
			+ "When the tests themselves have changed, new tests were added or tests have been deleted, "
			+ "this service cannot take that into account. "
			+ "Please use the PUT endpoint instead to provide a list of available tests. "
			+ "In particular, this endpoint may return tests that no longer exist. "
			+ "Callers must handle this case.";

	/**
	 * Text for the CSV export; it repeats the GET limits but not the request to handle deleted
	 * tests.
	 */
	String EXPORT_DESCRIPTION = GENERIC_DESCRIPTION
			+ " The returned list of tests is a subset of all tests known to Melnevo in CSV format. "
			+ "When the tests themselves have changed, new tests were added or tests have been deleted, "
			+ "this service cannot take that into account.";

	/**
	 * Text for the PUT endpoint: the request body both bounds the answer and supplies the
	 * clustering, and changed or new tests from it are always included.
	 */
	String PUT_DESCRIPTION = GENERIC_DESCRIPTION
			+ " The returned list of test clusters is a subset of the tests given in the request body. "
			+ "Clusters of selected and prioritized tests are formed based on the clustering information given in the request body. "
			+ "The tests from the request body are furthermore used to determine if any tests have changed or new tests were added. "
			+ "These are always included in the returned list of impacted tests.";

	/** Gets the currently impacted tests for the requested range. */
	@GET
	@RequiresProjectPermission({EProjectPermission.VIEW})
	@Cache(maxAge = 1, eTagContributors = {AnalysisStateContributor.class, RequestContributor.class})
	@Operation(summary = "Get impacted tests", description = GET_DESCRIPTION, tags = {"Test Intelligence"},
			responses = {@ApiResponse(responseCode = "412", description = "The given commit has not been processed yet."),
					@ApiResponse(responseCode = "400", description = "One of the given options is invalid.")})
	@UncriticalStatusCode(Response.Status.PRECONDITION_FAILED)
	@PublicApi(since = EMelnevoVersion.VERSION_8_0_0)
	List<PrioritizableTest> getImpactedTests(@BeanParam TiaRequestOptions tiaRequestOptions)
			throws StorageException, InterruptedException;

	/** Gets the currently impacted tests for the requested range as a CSV. */
	@GET
	@RequiresProjectPermission({EProjectPermission.VIEW})
	@Path("csv")
	@Operation(summary = "Export impacted tests", description = EXPORT_DESCRIPTION, tags = {"Test Intelligence"},
			responses = {@ApiResponse(responseCode = "412", description = "The given commit has not been processed yet."),
					@ApiResponse(responseCode = "400", description = "One of the given options is invalid.")})
	Response exportImpactedTestsAsCsv(@BeanParam TiaRequestOptions tiaRequestOptions)
			throws StorageException, InterruptedException;

	/** Gets the currently impacted test clusters for the requested range and the given tests. */
	@PUT
	@RequiresProjectPermission({EProjectPermission.VIEW})
	@Operation(summary = "Get impacted tests", description = PUT_DESCRIPTION, tags = {"Test Intelligence"},
			responses = {@ApiResponse(responseCode = "412", description = "The given commit has not been processed yet."),
					@ApiResponse(responseCode = "400", description = "One of the given options is invalid.")})
	@UncriticalStatusCode(Response.Status.PRECONDITION_FAILED)
	@PublicApi(since = EMelnevoVersion.VERSION_8_0_0)
	List<PrioritizableTestCluster> getImpactedTests(@BeanParam TiaRequestOptions tiaRequestOptions,
			@RequestBody List<TestWithClusterId> testsWithClusterIds) throws StorageException, InterruptedException;

}
