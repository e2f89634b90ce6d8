/*
 * Exposes per-project REST endpoints for external cross-clone detection: reading the stored clone
 * classes, reading the detection status, and scheduling a detection run. All three endpoints work
 * on the project's ExternalXCloneIndex. Scheduling serializes the request parameters to JSON
 * inside a job for ExternalXCloneTrigger and hands that job to the scheduler. It then writes a
 * waiting status to the index, so a later status request reflects the pending run.
 */
package com.melnevo.service.audit.xclones;

import com.melnevo.index.audit.analysis.xclones.ExternalXCloneClass;
import com.melnevo.index.audit.analysis.xclones.ExternalXCloneIndex;
import com.melnevo.index.audit.analysis.xclones.ExternalXCloneStatus;
import com.melnevo.index.audit.analysis.xclones.ExternalXCloneTrigger;
import com.melnevo.index.audit.analysis.xclones.ExternalXClonesParameter;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;

import java.util.List;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.EComplexPermission;
import org.solmerio.engine.service.api.authorization.RequiresComplexPermission;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;

/**
 * Each endpoint requires both the audit-perspective complex permission and the
 * administrative-services global permission.
 */
@Path("api/projects/{project}/audit/external-x-clones")
public class ExternalXCloneService extends ApiBase {

	/** Get all external x-clones */
	@GET
	@Operation(summary = "Get external clone classes", description = "Retrieves the found external clone classes", tags = "Audit")
	@RequiresComplexPermission(EComplexPermission.MAY_ACCESS_AUDIT_PERSPECTIVE)
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Path("classes")
	public List<ExternalXCloneClass> getAllExternalCrossClones() throws StorageException {
		// Opens the project's ExternalXCloneIndex afresh on each request and returns the clone
		// classes stored there.
		return openProjectIndex(ExternalXCloneIndex.class, null).getAllCloneClasses();
	}

	/** Get status */
	@GET
	@Operation(summary = "Get external clone detection status", description = "Retrieves the current status of running external clone detection.", tags = "Audit")
	@Path("status")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@RequiresComplexPermission(EComplexPermission.MAY_ACCESS_AUDIT_PERSPECTIVE)
	public ExternalXCloneStatus getStatusOfCloneDetection() throws StorageException {
		// Reads the status from the same index that scheduleCloneDetectionTrigger writes its
		// waiting message to.
		return openProjectIndex(ExternalXCloneIndex.class, null).getStatus();
	}

	/**
	 * Schedules the external clone detection trigger for the current project.
	 *
	 * @param parameter
	 *            the parameters passed to the trigger
	 * @throws StorageException
	 *             in case anything goes wrong
	 */
	@POST
	@Operation(summary = "Schedule external clone detection", description = "Schedules the trigger for external clone detection", tags = "Audit")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@RequiresComplexPermission(EComplexPermission.MAY_ACCESS_AUDIT_PERSPECTIVE)
	public void scheduleCloneDetectionTrigger(@RequestBody(required = true) ExternalXClonesParameter parameter)
			throws StorageException {
		// The job identifies this project by its internal ID and primary public ID, and names
		// ExternalXCloneTrigger as the class to run. It carries the request body as a JSON string,
		// and its description records this service's simple class name.
		JobDescriptor job = new JobDescriptor(serviceInfo.getInternalId(), serviceInfo.getPrimaryPublicId(),
				ExternalXCloneTrigger.class, null, JsonUtils.serializeToJSON(parameter),
				"Scheduled by " + getClass().getSimpleName());
		// The job is scheduled before the status is written. If this call throws, the waiting
		// status below is never stored.
		SchedulerCommunicator.scheduleExternalJob(getIndexLayer(), job);
		// Replaces whatever status the index held with a waiting message. As a result,
		// getStatusOfCloneDetection reports the pending run right after scheduling.
		openProjectIndex(ExternalXCloneIndex.class, null)
				.updateStatus(new ExternalXCloneStatus("Waiting for trigger to be scheduled..."));
	}

}
