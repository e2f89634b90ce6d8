package org.solmerio.engine.index.option;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;

import java.io.File;
import java.nio.file.Path;

import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.run.InstanceConfiguration;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.OptionFieldDescription;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Option defining the directory in which repositories are cloned.
 */
@Option(id = RepositoryCloneOption.OPTION_ID, name = RepositoryCloneOption.OPTION_NAME, type = EOptionType.SERVER, category = EOptionCategory.GIT, orderingHint = 500)
@IndexValueClass(containedInBackup = true)
public class RepositoryCloneOption implements IOption {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1;

	/** Used as persistence key. */
	public static final String OPTION_ID = "git.clone.directory";

	/** The option name display to the user. */
	public static final String OPTION_NAME = "Code Repository Cloning";

	/**
	 * The name of the directory in which the repositories are cloned. Can be relative to the server working directory
	 * or absolute.
	 */
	@JsonProperty("cloneDirectory")
	@OptionFieldDescription(name = "Repository Clone Directory", description = "Path to the directory that is used for cloning remote repositories. Path has to be absolute or relative to the working directory.")
	private String cloneDirectory = "repo";

	/**
	 * Public no-argument constructor used by the registry to create the default value, which has
	 * directory "repo".
	 */
	public RepositoryCloneOption() {
		// Empty constructor
	}

	@VisibleForTesting
	public RepositoryCloneOption(String cloneDirectory) {
		this.cloneDirectory = cloneDirectory;
	}

	/**
	 * Checks that the resolved clone directory is a valid and writeable path. Returns an error message or null if the
	 * option is valid.
	 */
	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) {
		// Validation runs on the resolved path, so a relative value is checked as it would be used
		// under the working directory.
		String resolvedCloneDirectory = getRepositoryCloneDirectory().toString();
		if (!FileSystemUtils.isValidPath(resolvedCloneDirectory)) {
			return "The git cloning directory is not a valid path: '" + resolvedCloneDirectory + "'. Path separators "
					+ "have to be used according to the server OS ('/' on unix, '\\' on Windows) and paths must not contain the respective other separator.";
		}

		// Writeability is only checked after the path is known to be valid.
		if (!FileSystemUtils.isPathWriteable(new File(resolvedCloneDirectory))) {
			return "The git cloning directory path is not a writeable path: " + resolvedCloneDirectory;
		}

		return null;
	}

	/**
	 * Returns the path the repositories should be cloned into. The server working directory is used as the default
	 * location.
	 *
	 * @throws StorageException
	 *             if the option could not be read from the given index.
	 */
	public static Path getRepositoryCloneDirectory(ServerOptionIndex serverOptionIndex) throws StorageException {
		RepositoryCloneOption option = ServerOptionRegistry.getInstance().getServerOption(OPTION_ID,
				RepositoryCloneOption.class, serverOptionIndex);
		return option.getRepositoryCloneDirectory();
	}

	/**
	 * Returns the path the repositories should be cloned into. The server working directory is used as the default
	 * location.
	 */
	public Path getRepositoryCloneDirectory() {
		// An empty value means the working directory itself rather than a subdirectory of it.
		if (StringUtils.isEmpty(cloneDirectory)) {
			return FileSystemUtils.getJvmWorkingDirOrTempForDevMode().toPath();
		}

		Path path = Path.of(cloneDirectory);
		if (path.isAbsolute()) {
			return path;
		}

		// A relative value resolves against the working directory. The default "repo" becomes
		// "<working dir>/repo".
		return FileSystemUtils.getJvmWorkingDirOrTempForDevMode().toPath().resolve(path);
	}

	@SuppressWarnings("unused")
	@VisibleForTesting
	public String getRepositoryCloneDirectoryRawValueForTesting() {
		// Returns the unresolved value, which may be relative or empty, unlike
		// getRepositoryCloneDirectory().
		return cloneDirectory;
	}
}
