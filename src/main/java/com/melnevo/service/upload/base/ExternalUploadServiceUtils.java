package com.melnevo.service.upload.base;

import jakarta.ws.rs.BadRequestException;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/**
 * Utility methods for different External Upload services.
 */
public class ExternalUploadServiceUtils {

	/** Name of the parameter that contains the program version. */
	public static final String VERSION_PARAMETER_NAME = "version";

	/** Description of the program version parameter. */
	public static final String VERSION_PARAMETER_DESCRIPTION = "The parameter that contains the program version "
			+ "to which the uploaded coverage belongs.";

	/** The error message that is returned when the program version is unknown. */
	public static final String UNKNOWN_VERSION_PARAMETER_ERROR = "The provided program version is not "
			+ "known to Melnevo.";

	/** Name of the parameter that contains the reports. */
	public static final String REPORT_PARAMETER_NAME = "report";

	/** The error message that is returned when no reports are provided. */
	public static final String NO_REPORTS_PROVIDED_ERROR = "No reports provided via the report multi-part form data "
			+ "parameter";

	/**
	 * Returns the commit descriptor from the given version index.
	 *
	 * @throws StorageException if there was an error accessing the version index.
	 */
	public static CommitDescriptor getCommitDescriptorFromVersionIndex(
			SerializationBasedValueIndex<CommitDescriptor> versionIndex, String version) throws StorageException {
		// An unknown version is the client's error, so it yields 400 rather than 404. The message
		// names the version for diagnosis.
		CommitDescriptor commit = versionIndex.getValue(version);
		if (commit == null) {
			throw new BadRequestException(
					"The given program version '" + version + "' is not known to Melnevo!");
		}
		return commit;
	}

	/**
	 * Creates a history access option for the given {@link CommitDescriptor} on the default branch of the commit.
	 */
	public static HistoryAccessOption getAccessOptionForDefaultBranch(CommitDescriptor commit) {
		// Delegates wholly to IndexUtils. The branch and timestamp are taken from the commit as
		// given.
		return IndexUtils.createReadHistoryAccessOption(commit);

	}
}
