package org.solmerio.engine.index.resource;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.lib.simulink.model.SimulinkPropagatedSignalLabels;

/** Index of the signal labels propagated through the blocks of a Simulink model, by uniform path of the block. */
@Index(name = SimulinkSignalLabelIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED },
		valueClasses = SimulinkPropagatedSignalLabels.class)
public class SimulinkSignalLabelIndex extends SerializationBasedValueIndex<SimulinkPropagatedSignalLabels>
		implements IProjectIndex {

	/** Name of this index */
	public static final String INDEX_NAME = "simulink-signal-labels";

	/** Constructor. */
	public SimulinkSignalLabelIndex(IStore store) {
		super(store);
	}
}
