package org.solmerio.engine.index.resource.metrics;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * {@link MetricDirectoryIndexBase} storing the metric directory entries of the
 * hidden metrics.
 */
@Index(name = HiddenMetricDirectoryIndex.INDEX_NAME, options = {
		EStorageOption.BRANCHED, EStorageOption.ABBREVIATE_STRINGS }, valueClasses = byte[].class)
public class HiddenMetricDirectoryIndex extends MetricDirectoryIndexBase implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "hidden-metrics-dir";

	/** Constructor meeting the infrastructure's requirements. */
	public HiddenMetricDirectoryIndex(IStore store) {
		// Unlike MetricDirectoryIndex, this index has the fixed name INDEX_NAME and needs no
		// instance name; serialization comes from MetricDirectoryIndexBase.
		super(store);
	}

}
