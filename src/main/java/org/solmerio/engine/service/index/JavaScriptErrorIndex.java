package org.solmerio.engine.service.index;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.index.core.DetailedJavaScriptErrorLog;
import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.shared.ShortJavaScriptErrorLog;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** An index to store the JavaScript errors reported by clients outside of any project. */
@Index(name = JavaScriptErrorIndex.INDEX_NAME, options = EStorageOption.COMPRESSED)
public class JavaScriptErrorIndex extends LogIndexBase<ShortJavaScriptErrorLog, DetailedJavaScriptErrorLog>
		implements IGlobalIndex {

	/** Index name. */
	public static final String INDEX_NAME = "global-javascript-error-log";

	/** The log level of JavaScript errors: each entry counts as one error. */
	public static final ELogLevel JS_LOG_LEVEL = ELogLevel.ERROR;

	/** Constructor. */
	public JavaScriptErrorIndex(IStore store) {
		super(store);
	}
}
