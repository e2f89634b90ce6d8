package org.solmerio.engine.index.dependencies.simulink;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.simulink.builder.SimulinkModelBuilder;
import org.solmerio.lib.simulink.builder.SimulinkModelBuildingException;
import org.solmerio.lib.simulink.model.SimulinkModel;

/**
 * Loads Simulink models from the binary content on first request and keeps
 * them (and failures) for later requests.
 */
public class LazyModelLoader {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The binary content. */
	private final BinaryElementIndex binaryElementIndex;

	/** The models loaded so far by path (empty for missing or unreadable ones). */
	private final Map<String, Optional<SimulinkModel>> models = new HashMap<>();

	/** Constructor. */
	public LazyModelLoader(BinaryElementIndex binaryElementIndex) {
		this.binaryElementIndex = binaryElementIndex;
	}

	/** Returns the model at the path; empty if there is none or it cannot be read. */
	public Optional<SimulinkModel> getModelByUniformPath(String uniformPath) throws StorageException {
		Optional<SimulinkModel> model = models.get(uniformPath);
		if (model == null) {
			model = loadModel(uniformPath);
			models.put(uniformPath, model);
		}
		return model;
	}

	/** Loads the model. */
	private Optional<SimulinkModel> loadModel(String uniformPath) throws StorageException {
		byte[] content = binaryElementIndex.getValue(uniformPath);
		if (content == null) {
			return Optional.empty();
		}
		try {
			return Optional.of(SimulinkModelBuilder.buildModel(uniformPath, content));
		} catch (SimulinkModelBuildingException e) {
			LOGGER.warn("Could not load Simulink model {}: {}", uniformPath, e.getMessage());
			return Optional.empty();
		}
	}
}
