/*
 * Serves a GET endpoint that returns UI data for one view of a Simulink model: the model itself, a
 * subsystem, or a Stateflow node or chart. The handler stores the request's history option in a
 * field that loadModel later reads, so the field must be set before loadModel runs. It maps the
 * requested path to an architecture element path, loads the model from the binary element index,
 * finds the element by qualified name and converts it according to its type. A block also gets a
 * model resolver, the opaque libraries option and the propagated signal labels of its model.
 */
package com.melnevo.service.resource.simulink;

import com.melnevo.index.option.ProjectOptionIndex;
import com.melnevo.index.simulink.option.SimulinkOpaqueLibrariesOption;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.Optional;

import org.solmerio.engine.index.dependencies.simulink.LazyModelLoader;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.index.resource.SimulinkSignalLabelIndex;
import org.solmerio.engine.index.resource.metrics.architecture.MetricsToArchitectureMetricsMappingIndex;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.cache.Cache;
import org.solmerio.engine.service.api.cache.RequestContributor;
import org.solmerio.engine.service.api.cache.etag.contributor.AnalysisStateContributor;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.resource.ResourceServiceUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.simulink.model.ParameterizedElement;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.SimulinkPropagatedSignalLabels;
import org.solmerio.lib.simulink.model.stateflow.StateflowChart;
import org.solmerio.lib.simulink.model.stateflow.StateflowNodeBase;
import org.solmerio.lib.simulink.model.stateflow.StateflowState;
import org.solmerio.lib.simulink.model.stateflow.StateflowTruthTable;
import org.solmerio.lib.simulink.ui.SimulinkBlockUIData;
import org.solmerio.lib.simulink.ui.SimulinkChartUiData;
import org.solmerio.lib.simulink.ui.SimulinkQualifiedNameResolver;
import org.solmerio.lib.simulink.ui.SimulinkUiDataBase;
import org.solmerio.lib.simulink.ui.StateflowNodeUiData;

/** Service providing UI data for views in Simulink models. */
@Path("api/projects/{project}/simulink/model/{uniformPath: .*}")
public class SimulinkModelService extends ApiBase {

	private static final String SIMULINK_BLOCK_PREFIX = "SimulinkBlock:";

	/**
	 * Once a request is processed, this will hold the correct history access
	 * option for that request.
	 */
	private HistoryAccessOption historyAccessOption;

	/**
	 * Returns null when no element matches the qualified name or when a chart's UI is not
	 * supported, and fails with a bad request for unknown paths or element types it cannot
	 * convert.
	 */
	@GET
	@Operation(summary = "Get simulink model", description = "Returns the content for the specified view in a simulink model (mdl and slx). The view can be the model itself, a subsystem, a Stateflow subchart, a Simulink Function node in Stateflow, ... .", tags = {
			"Simulink" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Cache(maxAge = 1, eTagContributors = { AnalysisStateContributor.class, RequestContributor.class,
			SimulinkOpaqueLibrariesOptionContributor.class })
	public SimulinkUiDataBase getModel(
			@PathParam("uniformPath") String uniformPath,
			@QueryParam("sub-system") @Parameter(description = "Specifies the sub system (or sub chart) to be returned. If not set, the "
					+ "UI data for the model itself will be returned.") @DefaultValue("") String subSystem,
			@QueryParam("t") @Parameter(description = "This parameter can be used to pass a timestamp giving the "
					+ "time (in milliseconds since 1970) for which the data should be provided. This "
					+ "can optionally be prefixed by the name of the branch, followed by a colon.") UnresolvedCommitDescriptor commit)
			throws StorageException {
		// This field must be set first, because loadModel and the index openings below read it.
		historyAccessOption = determineHistoryOption(commit);

		// A value such as "SimulinkBlock:model/Sub" becomes "model/Sub", and a value without the
		// prefix is kept unchanged.
		String subSystemQualifiedName = StringUtils.stripPrefix(subSystem, SIMULINK_BLOCK_PREFIX);

		Optional<String> resolvedPathOptional = ResourceServiceUtils
				.resolveUniqueArchitectureElementPath(uniformPath, openProjectIndex(
						MetricsToArchitectureMetricsMappingIndex.class, historyAccessOption));
		// An empty result fails the request with a bad request that names the original path, not
		// the resolved one.
		String resolvedPath = resolvedPathOptional.orElseThrow(
				() -> new BadRequestException("Unknown element: " + uniformPath));

		SimulinkModel model = loadModel(resolvedPath);
		ParameterizedElement resolvedElement = SimulinkQualifiedNameResolver.findElementInModel(model,
				subSystemQualifiedName);

		if (resolvedElement == null) {
			return null;
		}

		// The branches check blocks first, then Stateflow nodes, then charts, and the first type
		// that matches decides the kind of UI data.
		if (resolvedElement instanceof SimulinkBlock) {
			SimulinkModelResolver modelResolver = new SimulinkModelResolver(super.getProjectStorageSystem(),
					historyAccessOption);
			// Project options are read with a null history option, while the other indexes in this
			// handler follow the requested commit.
			ProjectOptionIndex projectOptionIndex = openProjectIndex(ProjectOptionIndex.class, null);
			SimulinkOpaqueLibrariesOption option = SimulinkOpaqueLibrariesOption.loadFromIndex(projectOptionIndex);
			SimulinkSignalLabelIndex signalLabelIndex = openProjectIndex(SimulinkSignalLabelIndex.class,
					historyAccessOption);
			// Signal labels are looked up by the resolved model path, so every block of one model
			// gets the same label set.
			SimulinkPropagatedSignalLabels propagatedSignalLabels = signalLabelIndex.getValue(resolvedPath);
			return new SimulinkBlockUIData((SimulinkBlock) resolvedElement, modelResolver,
					option.getOpaqueLibrariesPatternAsPredicate(), propagatedSignalLabels);
		}
		if (resolvedElement instanceof StateflowNodeBase) {
			return new StateflowNodeUiData((StateflowNodeBase) resolvedElement);
		}
		if (resolvedElement instanceof StateflowChart) {
			// A chart nested in a MATLAB function state or in a truth table yields null instead of
			// chart UI data.
			if (elementUiNotImplemented((StateflowChart) resolvedElement)) {
				return null;
			}
			return new SimulinkChartUiData((StateflowChart) resolvedElement);
		}

		// Any other element type, such as a model-level element that is none of the three kinds
		// above, fails the request.
		throw new BadRequestException(
				"Could not resolve path to a Stateflow or Simulink element. Found a "
						+ resolvedElement.getClass() + ", which can't be converted to UI display data.");
	}

	/**
	 * A chart without a parent counts as supported. A chart whose parent is a MATLAB function
	 * state or a truth table does not, and any other parent is supported.
	 */
	private static boolean elementUiNotImplemented(StateflowChart resolvedElement) {
		if (resolvedElement.getParent() == null) {
			return false;
		}
		if (resolvedElement.getParent() instanceof StateflowState
				&& ((StateflowState) resolvedElement.getParent()).isMatlabFunction()) {
			return true;
		}
		return resolvedElement.getParent() instanceof StateflowTruthTable;
	}

	/** Loads the model from the index. */
	private SimulinkModel loadModel(String uniformPath) throws StorageException {
		BinaryElementIndex index = openProjectIndex(BinaryElementIndex.class, historyAccessOption);
		// The loader reads the model from the binary element index at the history option stored
		// for the current request.
		Optional<SimulinkModel> model = new LazyModelLoader(index).getModelByUniformPath(uniformPath);

		// An empty result splits into two cases: an element is stored at the path but could not be
		// parsed, which fails as a server error, or nothing is stored there, which fails as a bad
		// request.
		if (model.isEmpty()) {
			if (index.getValue(uniformPath) != null) {
				throw new InternalServerErrorException("Model cannot be parsed: " + uniformPath);
			}
			throw new BadRequestException("Unknown element: " + uniformPath);
		}

		return model.get();
	}

}
