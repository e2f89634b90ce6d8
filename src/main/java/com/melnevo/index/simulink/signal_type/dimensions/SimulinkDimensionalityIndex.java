package com.melnevo.index.simulink.signal_type.dimensions;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.simulink.model.SimulinkResolvedDimensions;

/** Index of the resolved dimensions of the signals of each Simulink model, by uniform path of the model. */
@Index(name = SimulinkDimensionalityIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED,
		EStorageOption.BRANCHED }, valueClasses = SimulinkResolvedDimensions.class)
public class SimulinkDimensionalityIndex extends SerializationBasedValueIndex<SimulinkResolvedDimensions>
		implements IProjectIndex {

	/** Name of this index */
	public static final String INDEX_NAME = "simulink-signal-dimensions";

	/** Constructor. */
	public SimulinkDimensionalityIndex(IStore store) {
		super(store);
	}

	/** Returns the resolved dimensions of the model or <code>null</code>. */
	public SimulinkResolvedDimensions getValue(UniformPath uniformPath) throws StorageException {
		return getValue(uniformPath.toString());
	}
}
