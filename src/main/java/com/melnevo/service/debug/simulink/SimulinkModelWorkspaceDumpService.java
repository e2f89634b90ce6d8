/*
 * Returns, as pretty-printed JSON, the model workspace data parsed from one Simulink model, chosen
 * by its uniform path and the optional t history parameter. The handler resolves the history
 * option, and loadModel then opens the binary element index at that point and parses the model
 * through a LazyModelLoader. Only the model's modelWorkspace field is serialized. A failed load
 * becomes a client error when the path is unknown and a server error when the element is stored
 * but cannot be parsed.
 */
package com.melnevo.service.debug.simulink;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.Optional;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.dependencies.simulink.LazyModelLoader;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.simulink.model.SimulinkModel;

/**
 * Debug service to view model workspace information produced for Simulink models.
 */
@Path("api/projects/{project}/debug/simulink_model_workspace/{uniformPath}")
public class SimulinkModelWorkspaceDumpService extends ApiBase {

	/**
	 * Dump the model workspace data as JSON.
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Dump model workspace information parsed from .slx file", description = "Returns a " +
			"string representation of the Model Workspace information we extract from the Simulink Model.", tags = {
			"Debugging", "Simulink" })
	public String getModelWorkspaceDump(@PathParam("uniformPath") UniformPath uniformPath,
										@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in" +
																		" milliseconds since 1970) for which the data should be provided. This can " +
																		"optionally be prefixed by the name of the branch, followed by a colon.")
																		@QueryParam("t") UnresolvedCommitDescriptor commit)
			throws StorageException, JsonSerializationException {
		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);

		// The loader looks models up by a string path, so the UniformPath is converted with
		// toString before the call.
		SimulinkModel model = loadModel(uniformPath.toString(), historyAccessOption);

		// Only the workspace part of the parsed model is serialized; a JsonSerializationException
		// propagates out of the handler.
		return JsonUtils.serializeToJSONPrettyPrinted(model.modelWorkspace);
	}

	/**
	 * Load model, raising meaningful errors if the loading fails.
	 */
	private SimulinkModel loadModel(String uniformPath, HistoryAccessOption historyAccessOption)
			throws StorageException {
		BinaryElementIndex index = this.openProjectIndex(BinaryElementIndex.class, historyAccessOption);
		// A new loader is built for each request on top of the index opened at the requested
		// history point, so the model is read as of that point.
		LazyModelLoader modelLoader = new LazyModelLoader(index);
		Optional<SimulinkModel> model = modelLoader.getModelByUniformPath(uniformPath);

		if (model.isEmpty()) {
			// An empty result is ambiguous. If the binary index still holds a value under the
			// path, the element exists but could not be parsed, which gives 500; otherwise the
			// path is unknown, which gives 400.
			if (index.getValue(uniformPath) != null) {
				throw new InternalServerErrorException("Model cannot be parsed: " + uniformPath);
			}
			throw new BadRequestException("Unknown element: " + uniformPath);
		}
		return model.get();
	}
}
