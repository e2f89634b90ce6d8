package org.solmerio.engine.index.resource;

import org.solmerio.engine.index.shared.EReportFormat;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Index which contains the contents of uploaded compilation databases (compile_commands.json). */
@Index(name = CompileCommandReportContentIndex.INDEX_NAME,
		options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED },
		valueClasses = { ReportContentIndexBase.ReportContent.class })
public class CompileCommandReportContentIndex extends ReportContentIndexBase {

	/** Name of this index */
	public static final String INDEX_NAME = "compile-command-report-content";

	/** Constructor which links this class to the underlying storage */
	public CompileCommandReportContentIndex(IStore store) {
		super(store);
	}

	@Override
	protected boolean isAcceptedReportFormat(EReportFormat format) {
		return format == EReportFormat.COMPILATION_DATABASE;
	}
}
