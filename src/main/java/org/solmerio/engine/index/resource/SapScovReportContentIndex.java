package org.solmerio.engine.index.resource;

import org.solmerio.engine.index.shared.EReportFormat;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Index which contains contents of SAP coverage reports. This index stores the
 * complete report.
 */
@Index(name = SapScovReportContentIndex.INDEX_NAME,
		options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED },
		valueClasses = { ReportContentIndexBase.ReportContent.class })
public class SapScovReportContentIndex extends ReportContentIndexBase {

	/** Name of this index */
	public static final String INDEX_NAME = "scov-report-content";

	/** Constructor which links this class to the underlying storage */
	public SapScovReportContentIndex(IStore store) {
		super(store);
	}

	@Override
	protected boolean isAcceptedReportFormat(EReportFormat format) {
		// Only SAP coverage reports pass. Any other format makes setReportContents throw a
		// StorageException before writing.
		return format == EReportFormat.SAP_COVERAGE;
	}
}
