package com.melnevo.service.tasks;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.util.LegacyApiUtils;
import org.solmerio.engine.service.api.versioning.LegacyApi;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.shared.data.Task;

/**
 * REST resources to retrieve and manage tasks
 *
 * @see TaskService
 */
@Hidden
@LegacyApi
@Path("p/{project}/tasks")
public class LegacyTaskService extends ApiBase {

	/** Context for getting other resource classes */
	@Context
	private ResourceContext resourceContext;

	/** Retrieves a single task. */
	@GET
	@Path("{id}")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public TaskService.TaskWithDetailedFindings getTask(@Parameter(description = "ID of the requested task") @PathParam("id") String id)
			throws StorageException {
		// Obtained via the resource context so TaskService gets its injected context, as it would
		// when called directly.
		TaskService service = resourceContext.getResource(TaskService.class);
		// The legacy path has no value for getTask's second argument and always passes null.
		return service.getTask(id, null);
	}

	/** Retrieves a list of resolved tasks. */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public Object getTasks(@BeanParam TaskServiceQueryOptions params, @QueryParam("with-count") boolean requestCount)
			throws StorageException {
		TaskService service = resourceContext.getResource(TaskService.class);
		// A missing with-count parameter binds to false. The two branches return different shapes,
		// hence the Object return type.
		if (requestCount) {
			return service.getTasksWithCount(params);
		}
		return service.getResolvedTasks(params);
	}

	/**
	 * Updates an existing task or saves a new one. If the ID is 0 a new task will
	 * be added, otherwise an existing task will be updated.
	 */
	@PUT
	@Path("{id}")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public Response putTask(@Parameter(description = "ID of the task to create/update") @PathParam("id") int id,
			@RequestBody Task taskToProcess, @QueryParam("keep-findings") boolean keepFindings) throws StorageException {
		TaskService service = resourceContext.getResource(TaskService.class);
		// An ID of 0 always creates a task. keepFindings only affects updates of an existing ID.
		if (id == 0) {
			service.postTask(taskToProcess);
		} else {
			service.putTask(id, keepFindings, taskToProcess);
		}
		// The same plain-text success is returned for create and update. Storage failures
		// propagate as exceptions instead.
		return LegacyApiUtils.plainTextSuccess();
	}

}
