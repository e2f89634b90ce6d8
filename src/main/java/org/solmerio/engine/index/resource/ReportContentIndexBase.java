package org.solmerio.engine.index.resource;

import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.repository.RepositoryContentUpdaterUtils;
import org.solmerio.engine.index.shared.EReportFormat;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Base class for indices which store report contents.
 */
public abstract class ReportContentIndexBase extends IndexBase implements IProjectIndex {

	/** Constructor which links this index to the underlying storage. */
	protected ReportContentIndexBase(IStore store) {
		super(store);
	}

	/**
	 * Returns a list of {@link ReportContent} for the given uniform paths. The
	 * order of the returned elements is the same as the order in the given
	 * paths. If a uniform path does not exist, <code>null</code> is returned.
	 * See {@link StorageUtils#deserializeValues(List)}.
	 */
	public List<@Nullable ReportContent> getReportContents(List<String> uniformPaths) throws StorageException {
		// The result has one entry per path in the same order, with null where no content is
		// stored.
		return StorageUtils.deserializeValues(store.getWithStrings(uniformPaths));
	}

	/**
	 * Inserts or overrides a list of report contents at the given uniform paths
	 * such that the i-th report content is added/overridden at position i.
	 */
	public void setReportContents(PairList<String, ReportContent> uniformPathsAndContents)
			throws StorageException {

		// check format
		for (int i = 0; i < uniformPathsAndContents.size(); i++) {
			// Every format is checked before anything is written. One unsupported entry aborts the
			// whole batch with nothing stored.
			EReportFormat format = uniformPathsAndContents.getSecond(i).format;
			if (!isAcceptedReportFormat(format)) {
				throw new StorageException("Format " + format + " of report stored at path "
						+ uniformPathsAndContents.getFirst(i) + " is not supported by this index!");
			}
		}

		// All entries are serialized and written in one store call, only after validation passed.
		store.putWithStrings(uniformPathsAndContents
				.mapSecond(reportContent -> StorageUtils.serialize(reportContent)));
	}
	
	/** Checks if the index supports handling this type of report. */
	protected abstract boolean isAcceptedReportFormat(EReportFormat format);

	/**
	 * Deletes the report contents from the index at the given uniform paths.
	 */
	public void removeReportContents(List<String> uniformPathsToDelete) throws StorageException {
		store.removeWithStrings(uniformPathsToDelete);
	}

	/** Simple struct-like class to contain report contents */
	@IndexValueClass
	public static class ReportContent implements Serializable {

		/** Format of the report content */
		public final EReportFormat format;

		/** Timestamp of the report */
		public final long timestamp;

		/** Content of the report in raw binary format */
		public final byte[] content;

		/** Name of the encoding used to parse the original data (see {@link Charset#name()}). */
		public final String encodingName;

		/**
		 * Optional partition name, used as categorization of this report. May be <code>null</code>.
		 */
		public final String partition;

		/** Identifier of the connector which created this report. */
		public final String connectorId;

		/** Version UID to ensure successful de-serialization. */
		private static final long serialVersionUID = 1L;

		/** Create a new report with the given state */
		public ReportContent(EReportFormat format, long timestamp, byte[] content, Charset encoding,
				String partition, String connectorId) {
			this.format = format;
			this.timestamp = timestamp;
			this.content = content;
			// Only the charset name is kept, because a Charset object is not Serializable. The
			// encoding must not be null.
			this.encodingName = encoding.name();
			this.partition = partition;
			this.connectorId = connectorId;
		}

		/** Returns the content of the report as a string based on its encoding. */
		public String getContentAsString() {
			// The charset is looked up again by name when read, so it has to be available in the
			// reading JVM.
			return RepositoryContentUpdaterUtils.getTextContent(content, Charset.forName(encodingName));
		}

		/** Returns the partition of this report content, or the default partition, if this is not set. */
		public String getPartitionOrElse(String defaultValue) {
			// Partition is optional and null means not set.
			if (partition == null) {
				return defaultValue;
			}

			return partition;
		}
	}
}
