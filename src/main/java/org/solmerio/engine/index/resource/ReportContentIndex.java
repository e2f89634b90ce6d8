package org.solmerio.engine.index.resource;

import java.io.Serializable;
import java.util.Optional;

import org.solmerio.engine.index.shared.EReportFormat;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * An index storing {@link ReportContent} instances.
 */
@Index(name = ReportContentIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class ReportContentIndex extends SerializationBasedValueIndex<ReportContentIndex.ReportContent> implements IProjectIndex {

	/** The name of this index. */
	public static final String INDEX_NAME = "report-content";

	/**
	 * Create an instance on the given store.
	 */
	public ReportContentIndex(IStore store) {
		// Instances are stored with Java serialization. Retyping a field of ReportContent can make
		// existing entries unreadable, and renaming one loses its stored value.
		super(store);
	}

	/**
	 * A POJO to store contents of a report in the form of a string.
	 */
	public static class ReportContent implements Serializable {

		/** Serial version UID. */
		private static final long serialVersionUID = 1;

		/** The format of the report */
		private final EReportFormat format;

		/** The time the report was uploaded to Melnevo. */
		private final long timestamp;

		/** The literal content of the report. */
		private final String content;

		/** The partition to which results found in the report should by added. */
		private final String partition;

		/** The connector that was configured to accept this upload. */
		private final String connectorId;

		/**
		 * @param format The format of the given report.
		 * @param timestamp The time the report was uploaded to Melnevo.
		 * @param content The content of the report.
		 * @param connectorId The connectorId of the connector that accepted this upload.
		 * @param partition The partition to which results found in the report should by added.
		 */
		public ReportContent(EReportFormat format, long timestamp, String content, String partition, String connectorId) {
			// Arguments are stored without checks. Only getPartition treats null as absent; the
			// other getters return whatever was passed, null included.
			this.format = format;
			this.timestamp = timestamp;
			this.content = content;
			this.partition = partition;
			this.connectorId = connectorId;
		}

		/**
		 * Returns the content of the report.
		 * @return A string containing the content of a report.
		 */
		public String getContent() {
			return content;
		}

		/** Returns the {@link EReportFormat} of the report. */
		public EReportFormat getFormat() {
			return format;
		}

		/**
		 * Returns the time the report was uploaded to Melnevo.
		 */
		public long getTimestamp() {
			return timestamp;
		}

		/**
		 * Returns the partition to put the results of the report into, if any.
		 */
		public Optional<String> getPartition() {
			// A null partition means no partition was given.
			return Optional.ofNullable(partition);
		}

		/**
		 * Returns the connector that was configured to accept this upload.
		 */
		public String getConnectorId() {
			return connectorId;
		}
	}
}
