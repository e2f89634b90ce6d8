package com.melnevo.index.simulink.signal_type;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.simulink.model.SimulinkResolvedDataTypes;

/** Index of the resolved output data types of the signals of each Simulink model, by uniform path of the model. */
@Index(name = SimulinkOutputDataTypeIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED,
		EStorageOption.BRANCHED }, valueClasses = SimulinkResolvedDataTypes.class)
public class SimulinkOutputDataTypeIndex extends SerializationBasedValueIndex<SimulinkResolvedDataTypes>
		implements IProjectIndex {

	/** Name of this index */
	public static final String INDEX_NAME = "simulink-output-data-types";

	/** Constructor. */
	public SimulinkOutputDataTypeIndex(IStore store) {
		super(store);
	}

	/** Returns the resolved data types of the model or <code>null</code>. */
	public SimulinkResolvedDataTypes getValue(UniformPath uniformPath) throws StorageException {
		return getValue(uniformPath.toString());
	}
}
