package org.solmerio.engine.index.resource;

import org.solmerio.engine.index.shared.EReportFormat;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Index which contains the contents of all external reports except compilation databases (SAP coverage reports are
 * kept here as well as in the {@link SapScovReportContentIndex}).
 */
@Index(name = GeneralReportContentIndex.INDEX_NAME,
		options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED },
		valueClasses = { ReportContentIndexBase.ReportContent.class })
public class GeneralReportContentIndex extends ReportContentIndexBase {

	/** Name of this index */
	public static final String INDEX_NAME = "general-report-content";

	/** Constructor which links this class to the underlying storage */
	public GeneralReportContentIndex(IStore store) {
		super(store);
	}

	@Override
	protected boolean isAcceptedReportFormat(EReportFormat format) {
		return format != EReportFormat.COMPILATION_DATABASE;
	}
}
