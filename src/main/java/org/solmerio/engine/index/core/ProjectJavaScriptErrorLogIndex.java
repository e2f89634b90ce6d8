package org.solmerio.engine.index.core;

import org.solmerio.engine.index.shared.ShortJavaScriptErrorLog;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** An index to store the JavaScript errors reported by clients for a project. */
@Index(name = ProjectJavaScriptErrorLogIndex.INDEX_NAME, options = EStorageOption.COMPRESSED)
public class ProjectJavaScriptErrorLogIndex extends LogIndexBase<ShortJavaScriptErrorLog, DetailedJavaScriptErrorLog>
		implements IProjectIndex {

	/** Index name. */
	public static final String INDEX_NAME = "project-javascript-error-log";

	/** Constructor. */
	public ProjectJavaScriptErrorLogIndex(IStore store) {
		super(store);
	}
}
