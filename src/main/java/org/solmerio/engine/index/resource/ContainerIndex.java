package org.solmerio.engine.index.resource;

import org.solmerio.engine.index.shared.ContainerInfo;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueProjectIndexWithDynamicNameBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Index of the containers (directories) of the elements of a content index, by uniform path of the container (the
 * root container has the empty path). The {@link ContainerIndexSynchronizer} keeps it up to date. The project keeps
 * the containers of its code under the name "dir".
 */
@Index(name = "(dynamic)", options = { EStorageOption.BRANCHED }, valueClasses = ContainerInfo.class)
public class ContainerIndex extends SerializationBasedValueProjectIndexWithDynamicNameBase<ContainerInfo> {

	/** Constructor. */
	public ContainerIndex(IStore store) {
		super(store);
	}
}
