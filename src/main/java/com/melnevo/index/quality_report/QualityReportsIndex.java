package com.melnevo.index.quality_report;

import java.util.UUID;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/** Stores the {@link QualityReport}s by their id. */
@Index(name = "quality-reports", options = { EStorageOption.COMPRESSED, EStorageOption.BACKUP })
public class QualityReportsIndex extends SerializationBasedValueIndex<QualityReport> implements IGlobalIndex {

	/** Constructor. */
	public QualityReportsIndex(IStore store) {
		super(store);
	}

	/** Returns the report with the id, or null. */
	public QualityReport getQualityReport(String reportId) throws StorageException {
		return getValue(reportId);
	}

	/** Returns all reports by id. */
	public PairList<String, QualityReport> getQualityReports() throws StorageException {
		return getAllEntries();
	}

	/** Stores the report under the id of its meta info. */
	public void storeReport(QualityReport report) throws StorageException {
		setValue(report.getMetaInfo().getId(), report);
	}

	/** Removes the report. */
	public void removeReport(QualityReport report) throws StorageException {
		removeValue(report.getMetaInfo().getId());
	}

	/** Returns an id that no stored report has. */
	public String generateIdForNewReport() throws StorageException {
		String id;
		do {
			id = UUID.randomUUID().toString();
		} while (getValue(id) != null);
		return id;
	}
}
