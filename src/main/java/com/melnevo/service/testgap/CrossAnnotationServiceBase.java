package com.melnevo.service.testgap;

import com.melnevo.index.testgap.query.CoverageSourceParameterBase;
import com.melnevo.index.testgap.query.ITgaRequest;
import com.melnevo.index.testgap.query.IssueTgaParameters;
import com.melnevo.index.testgap.query.TgaRequestQueryOptions;

import jakarta.ws.rs.BadRequestException;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.resource.TimeIntervalBasedServiceQueryOptions;

/** Base class for services that do cross-annotation queries (i.e. receive coverage from non-local projects. */
public abstract class CrossAnnotationServiceBase extends ApiBase {

	/**
	 * Checks permissions for the given parameters.
	 */
	public void checkCrossAnnotationPermissions(CoverageSourceParameterBase coverageSourceParameters)
			throws StorageException {
		// Read access is checked in every project the parameters pull coverage from, not only the
		// project in the path. Both summary services call this before any issue or coverage data
		// is read.
		getPermissions().checkReadInProjects(
				coverageSourceParameters.getCrossAnnotationProjects(openGlobalIndex(ProjectIndex.class)));
	}

	/**
	 * Creates the request, catching execptions and transforming them to 400 bad request errors. This <b>must</b> be
	 * used to create the request to avoid 500 errors in those cases.
	 */
	protected ITgaRequest createTgaRequest(CoverageSourceParameterBase coverageParameters,
										   TimeIntervalBasedServiceQueryOptions timeIntervalParameters,
										   TgaRequestQueryOptions tgaRequestParameters,
										   IssueTgaParameters issueTgaParameters) throws StorageException {
		try {
			return ITgaRequest.createRequest(
					coverageParameters,
					timeIntervalParameters,
					tgaRequestParameters,
					issueTgaParameters,
					serviceInfo);
		} catch (IllegalArgumentException exception) {
			// Only IllegalArgumentException becomes a 400, keeping its message and cause.
			// StorageException and other runtime exceptions pass through unchanged.
			throw new BadRequestException(exception.getMessage(), exception);
		}
	}
}
