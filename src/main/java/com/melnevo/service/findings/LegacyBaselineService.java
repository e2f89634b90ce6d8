package com.melnevo.service.findings;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import org.solmerio.engine.index.baseline.BaselineIndex;
import org.solmerio.engine.index.baseline.BaselineInfo;
import org.solmerio.engine.persistence.index.ValueIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.util.LegacyApiUtils;
import org.solmerio.engine.service.api.versioning.LegacyApi;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Provides methods to view, create, update and delete baselines.
 */
@Hidden
@LegacyApi
@Path("p/{project}/baselines")
public class LegacyBaselineService extends ApiBase {

	/**
	 * @param detail
	 *            If true, the full baseline infos are returned instead of only the names.
	 */
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@GET
	public Object getAllBaselines(@QueryParam("detail") @DefaultValue("false") boolean detail)
			throws StorageException {
		// Both branches below are derived from this one pair list, so names and infos come out in
		// the same order.
		PairList<String, BaselineInfo> allBaselines = getIndex().getAllEntries();

		// The return type is Object because the response is either a list of BaselineInfo or a
		// list of names.
		if (detail) {
			// return the list of BaselineInfo objects
			return allBaselines.extractSecondList();
		}

		// otherwise only return the names of the baselines
		return allBaselines.extractFirstList();
	}

	/**
	 * @param baselineName
	 *            the id of the baseline to return.
	 * @param exists
	 *            if true, no error is thrown but instead a Boolean indicating the existence of that resource is
	 *            returned.
	 */
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Path("{baseline}")
	@GET
	public Object getBaseline(@PathParam("baseline") String baselineName, @QueryParam("exists") boolean exists)
			throws StorageException {
		BaselineInfo baseline = getIndex().getValue(baselineName);

		// With exists set, a missing baseline yields false instead of an error.
		if (exists) {
			return baseline != null;
		}

		// Without exists, a missing baseline is reported as 400 (bad request), not 404.
		if (baseline == null) {
			throw new BadRequestException("Resource for " + baselineName + " doesn't exist.");
		}
		return baseline;
	}

	/**
	 * Needs EDIT_BASELINES, unlike the read endpoints, which need only VIEW.
	 */
	@RequiresProjectPermission(EProjectPermission.EDIT_BASELINES)
	@Path("{baseline}")
	@PUT
	public Response createOrUpdateBaseline(@RequestBody BaselineInfo newBaselineInfo) throws StorageException {
		// The entry is keyed by the name inside the request body. The {baseline} path segment is
		// not read, and an existing entry with that name is overwritten.
		getIndex().setValue(newBaselineInfo.getName(), newBaselineInfo);

		return LegacyApiUtils.plainTextSuccess();
	}

	@RequiresProjectPermission(EProjectPermission.EDIT_BASELINES)
	@Path("{baseline}")
	@DELETE
	public Response deleteBaseline(@PathParam("baseline") String baseline) throws StorageException {
		// Looked up first so that a missing name gives 400 instead of a silent success.
		BaselineInfo currentBaseline = getIndex().getValue(baseline);

		if (currentBaseline == null) {
			throw new BadRequestException("Element doesn't exist: " + baseline);
		}
		// Removes by the stored info's name, which is the key setValue used when it was written.
		getIndex().removeValue(currentBaseline.getName());

		return LegacyApiUtils.plainTextSuccess();
	}

	/** Opens the index of {@link BaselineInfo}. */
	protected ValueIndexBase<BaselineInfo> getIndex() throws StorageException {
		// Every endpoint opens the index afresh through this method.
		return openProjectIndex(BaselineIndex.class, null);
	}

}
