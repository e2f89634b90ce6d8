/*
 * Serves a hidden legacy GET endpoint that returns line coverage for one file, optionally at a
 * commit given by the "t" query parameter, to callers with project VIEW permission. It computes
 * nothing itself and hands every argument to TestCoverageService.
 */
package com.melnevo.service.resource;

import io.swagger.v3.oas.annotations.Hidden;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.versioning.LegacyApi;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Legacy API for accessing test coverage information for specific files. */
@Path("p/{project}/test-coverage/{uniformPath: .*}")
@Hidden
@LegacyApi
public class LegacyTestCoverageService extends ApiBase {

	/** The Jersey resource context. */
	@Context
	private ResourceContext resourceContext;

	/** Returns the coverage of the given file for all coverage partitions. */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public LineCoverageInfo getPreCommitStatus(@PathParam("uniformPath") UniformPath uniformPath,
			@QueryParam("t") UnresolvedCommitDescriptor commit, @QueryParam("pretty") boolean pretty,
			@QueryParam("include-method-coverage")  boolean includeMethodAccurateCoverage) throws StorageException {
		// ResourceContext.getResource has Jersey create and inject the TestCoverageService, so
		// that service's own context fields are set. The empty list stands for the partition
		// argument. Absent "pretty" or "include-method-coverage" parameters arrive as false, since
		// JAX-RS defaults missing primitive booleans to false.
		return resourceContext.getResource(TestCoverageService.class).getTestCoverage(uniformPath,
				CollectionUtils.emptyList(), commit, pretty, includeMethodAccurateCoverage);
	}
}
