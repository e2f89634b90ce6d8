package org.solmerio.engine.service.authentication;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PathParam;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresUserPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;

/**
 * Annotated interface for the access key REST interface. Can be used as a client API.
 */
public interface AccessKeyServiceApi {

	/** Get the user's access key or an empty string if no access key exists yet. */
	@GET
	@Operation(summary = "Get Access Key", description = "Get the user's access key or an empty string if no access key exists yet.", tags = {
			"Users" })
	@RequiresUserPermission(EBasicPermission.EDIT)
	String getAccessKey(@PathParam("user") String userName) throws StorageException;

	/** Generates a new access key and revokes any already existing access keys (See {@link AccessKeyIndex} for detail). */
	@POST
	@Operation(summary = "Generate Access Key", description = "Generates a new access key and revokes any already existing access keys.", tags = {
			"Users" })
	@RequiresUserPermission(EBasicPermission.EDIT)
	String createNewRandomAccessKey(@PathParam("user") String userName) throws StorageException;

	/** Revokes the user's access key. */
	@DELETE
	@Operation(summary = "Revoke Access Key", description = "Revokes the user's access key.", tags = { "Users" })
	@RequiresUserPermission(EBasicPermission.EDIT)
	void removeAccessKey(@PathParam("user") String userName) throws StorageException;
}
