package org.solmerio.engine.index.option;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.File;

import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.run.InstanceConfiguration;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.OptionFieldDescription;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Allows to configure the working directory of Melnevo.
 */
@OptionCategory(category = EOptionCategory.SERVER, orderingHint = 500)
public class MelnevoWorkingDirectoryOption implements IOption {

	/** Serial version UID. */
	private static final long serialVersionUID = 1;

	public static final String OPTION_NAME = "ts.working.directory";

	public static final String OPTION_DESCRIPTION = "Melnevo Working Directory";

	/** The directory in which Melnevo stores its working files. */
	@JsonProperty("workingDirectory")
	@OptionFieldDescription(name = "Working directory", description = "Full path of the Melnevo working directory")
	public String workingDirectory = "";

	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) {
		// An empty path is valid and means "use the default"; getWorkingDirectory applies the same
		// rule.
		if (StringUtils.isEmpty(workingDirectory)) {
			return null;
		}
		// Syntax is checked before writability so that a malformed path gets the separator hint
		// instead of a writability error.
		if (!FileSystemUtils.isValidPath(workingDirectory)) {
			return "The " + OPTION_DESCRIPTION + " path is not a valid path: '" + workingDirectory
					+ "'. Path separators have to be used according to the server OS ('/' on unix, '\\' on Windows) "
					+ "and paths must not contain the respective other separator.";
		}
		if (!FileSystemUtils.isPathWriteable(new File(workingDirectory))) {
			return "The " + OPTION_DESCRIPTION + " path is not a writeable path: " + workingDirectory;
		}
		return null;
	}

	/**
	 *  @return the configured melnevo working directory, or a default value if empty.
	 */
	public static String getWorkingDirectory(ServerOptionIndex serverOptionIndex) throws StorageException {
		// The default is "melnevo-tmp" inside the system temp directory, resolved to an absolute
		// path.
		return getWorkingDirectory(serverOptionIndex, new File(FileSystemUtils.getTmpDir(), "melnevo-tmp").getAbsolutePath());
	}

	/**
	 *  @return the configured melnevo working directory, or the given default value if empty.
	 */
	public static String getWorkingDirectory(ServerOptionIndex serverOptionIndex, String defaultValue) throws StorageException {
		MelnevoWorkingDirectoryOption workingDirectoryOption = ServerOptionRegistry.getInstance()
				.getServerOption(OPTION_NAME, MelnevoWorkingDirectoryOption.class, serverOptionIndex);
		// An empty option yields the caller's default, matching validate, which accepts empty as
		// valid.
		if (StringUtils.isEmpty(workingDirectoryOption.workingDirectory)) {
			return defaultValue;
		}
		return workingDirectoryOption.workingDirectory;
	}

}
