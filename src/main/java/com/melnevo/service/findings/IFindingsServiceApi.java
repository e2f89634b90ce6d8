/*
 * Declares the JAX-RS contract for reading single findings of a project. One method returns a
 * tracked finding by ID, the with-diff-info sub-path returns it with introduction and removal
 * information, and the siblings sub-path returns the other findings of its findings partition. All
 * three methods require VIEW permission on the project and take the finding ID as a path
 * parameter. Each also takes an optional commit descriptor in query parameter t that picks the
 * point in time, optionally prefixed with a branch name. No class-level @Path is declared here, so
 * the {id} template these methods bind has to be supplied where the interface is implemented.
 */
package com.melnevo.service.findings;

import com.melnevo.core.migration.EMelnevoVersion;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.List;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.versioning.PublicApi;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;

public interface IFindingsServiceApi {

	/** Retrieves the finding with the given ID. */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get finding", description = "Retrieves a finding by its ID.", tags = "Findings")
	@PublicApi(since = EMelnevoVersion.VERSION_5_3_0)
	TrackedFinding getFinding(@PathParam("id") String id,
			@QueryParam("t") @Parameter(description = "This parameter can be used to pass " +
					"a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. " +
					"This can optionally be prefixed by the name of the branch, followed by a colon.") UnresolvedCommitDescriptor commit)
			throws StorageException;

	/**
	 * Takes the same inputs as getFinding, mapped to the with-diff-info sub-path; the result type
	 * is nested in FindingsIntroductionRemovalServiceBase. For example, t=main:1000 asks for the
	 * finding as of timestamp 1000 milliseconds on branch main, and an omitted t leaves the commit
	 * descriptor unset.
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get finding with diff information", description = "Retrieves a finding by its ID " +
			"with additional information on when and where the finding was introduced or removed.", tags = "Findings")
	@PublicApi(since = EMelnevoVersion.VERSION_5_3_0)
	@Path("with-diff-info")
	FindingsIntroductionRemovalServiceBase.TrackedFindingWithDiffInfo getFindingWithDiffInfo(
			@PathParam("id") String id,
			@QueryParam("t") @Parameter(description = "This parameter can be used to pass " +
					"a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. " +
					"This can optionally be prefixed by the name of the branch, followed by a colon.") UnresolvedCommitDescriptor commit)
			throws StorageException;

	/**
	 * Returns all siblings of the given finding. Only searches for siblings in the same
	 * findings partition. The finding with the given finding id is not included in the list.
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get sibling findings", description = "Returns all sibling findings of the given finding. " +
			"Only searches for siblings in the same findings partition. The finding with the given finding id is not included in the list.", tags = "Findings")
	@Path("siblings")
	List<TrackedFinding> getFindingSiblings(@PathParam("id") String id,
			@QueryParam("t") UnresolvedCommitDescriptor commit)
		throws StorageException;
}
