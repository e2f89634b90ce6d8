package org.solmerio.engine.index.option;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.run.InstanceConfiguration;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.OptionFieldDescription;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Options needed when using file system connectors. If the feature is not configured, then
 * all access is denied. Access has to be configured with allowed paths.
 */
@Option(id = FileSystemAccessOption.OPTION_ID, name = FileSystemAccessOption.OPTION_NAME, multiOption = false, type = EOptionType.SERVER, category = EOptionCategory.SERVER, orderingHint = 1500)
@IndexValueClass(containedInBackup = true)
public class FileSystemAccessOption implements IOption {

	/**
	 * Option instances are stored through a serialization-based index, so changing this value can
	 * make previously stored instances unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/** Unique id for {@link Option#id()}. */
	public static final String OPTION_ID = "file-system-access";

	/** Unique name for {@link Option#name()}. */
	public static final String OPTION_NAME = "File System Access";

	/** Definition of the allowed filepaths, linebreak separated */
	@JsonProperty("accessibleFilepaths")
	@MultilineOption
	@OptionFieldDescription(name = "Accessible Server Paths", description = "The absolute paths of all directories on the server where file system connectors should be granted recursive read access (one path per line). " + "To avoid potential security problems, this is a required setting for using file system connectors.")
	private String accessibleFilepaths = "";

	/**
	 * The list of allowed files which are derived from the {@link #accessibleFilepaths}
	 * and are lazily constructed as they are later on needed.
	 */
	private transient List<Path> accessibleFilepathsList = null;

	/** {@inheritDoc} */
	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) {
		// Every unresolvable path is collected rather than stopping at the first, so the message
		// lists all of them. With no configured paths, validation passes.
		List<String> invalidPaths = new ArrayList<>();
		for (Path path : getAccessibleFilepaths()) {
			// path.toRealPath throws an IOException when the current user cannot
			// access files anywhere in the path.
			try {
				// The resolved path is discarded; the call only checks that the path exists and is
				// reachable.
				path.toRealPath();
			} catch (IOException e) {
				invalidPaths.add(path.toString());
			}
		}
		// Returning null reports no validation error.
		if (invalidPaths.isEmpty()) {
			return null;
		}
		return "Some paths could not be accessed. Please check if they really exist "
				+ "and Melnevo has the proper access rights: " + StringUtils.concat(invalidPaths, ", ") + ".";
	}

	/**
	 * Returns the files Path accessible via the local file system
	 */
	public List<Path> getAccessibleFilepaths() {
		// The transient list is not persisted. It starts null and is built from
		// accessibleFilepaths on first use, then reused.
		if (accessibleFilepathsList == null) {
			accessibleFilepathsList = extractAccessibleFilePathsList(accessibleFilepaths);
		}
		return accessibleFilepathsList;
	}

	/**
	 * Each line should have one self-contained filepath. A linebreak is used as a
	 * delimiter. The filepaths are normalized to avoid security issues and to allow for
	 * consistency between the pathes.
	 */
	private static List<Path> extractAccessibleFilePathsList(String accessibleFilepaths) {
		// Each line is trimmed and normalized, e.g. " /data/../srv/repo " becomes "/srv/repo".
		// Configured paths are not resolved to real paths, so isAccessible compares against them
		// literally.
		return StringUtils.splitLinesAsList(accessibleFilepaths).stream().map(String::trim).map(Paths::get)
				.map(Path::normalize).collect(Collectors.toList());
	}

	/**
	 * Checks if the passed in {@link Path} is accessible according to the configured access
	 * whitelist. If not, a {@link ConnectorValidationException} is thrown.
	 */
	public void validateConnectorAccess(Path path) throws ConnectorValidationException {
		try {
			// Dev mode skips every check, including the empty-whitelist check.
			if (EFeatureToggle.ENABLE_DEV_MODE.isEnabled()) {
				return;
			}
			// An empty whitelist denies all access and gets its own message naming the setting.
			if (getAccessibleFilepaths().isEmpty()) {
				throw new ConnectorValidationException(
						"No paths on the file system are whitelisted for access "
								+ "(under 'file-system-access' in the Melnevo global server settings). "
								+ "Please contact your Melnevo instance administrator.");
			} else if (!isAccessible(path)) {
				throw new ConnectorValidationException(createInvalidAccessErrorMessage(path));
			}
		} catch (IOException e) {
			throw new ConnectorValidationException(createInvalidAccessErrorMessage(path));
		}

	}

	/**
	 * Checks if the passed in {@link Path} is accessible according to the configured access
	 * whitelist. If not, a {@link RepositoryException} is thrown.
	 */
	public void validateRepositoryAccess(Path path) throws RepositoryException, IOException {
		// No separate empty-whitelist check here: with an empty list nothing matches and access is
		// denied. An IOException from resolving the path reaches the caller.
		if (!isAccessible(path)) {
			throw new RepositoryException(createInvalidAccessErrorMessage(path));
		}
	}

	/** Creates the message presented to the user if the path is not accessible. */
	private static String createInvalidAccessErrorMessage(Path path) {
		// The message shows the normalized path as given, not its resolved real path.
		return "The path '" + path.normalize() + "' is not whitelisted for file system access "
				+ "(under 'File System Access' in the Melnevo global server settings). "
				+ "Please contact your Melnevo instance administrator. ";
	}

	/**
	 * Returns true, if the passed in {@link Path} is accessible according to the
	 * configured access whitelist
	 */
	private boolean isAccessible(Path path) throws IOException {
		if (EFeatureToggle.ENABLE_DEV_MODE.isEnabled()) {
			return true;
		}
		// Resolving the real path follows symlinks, so a link inside an allowed directory is
		// judged by its target. Path.startsWith compares whole name elements: "/srv/repo" allows
		// "/srv/repo/a" but not "/srv/repository".
		Path pathToCheck = path.toRealPath().normalize();
		return getAccessibleFilepaths().stream().anyMatch(pathToCheck::startsWith);
	}

	/** Returns the settings for file system access. */
	public static FileSystemAccessOption getOption(ServerOptionIndex serverOptionIndex) throws StorageException {
		// A missing option becomes an instance with an empty whitelist, which denies all access
		// outside dev mode.
		return Optional.ofNullable(ServerOptionRegistry.getInstance().getServerOption(FileSystemAccessOption.OPTION_ID,
				FileSystemAccessOption.class, serverOptionIndex)).orElse(new FileSystemAccessOption());
	}

}
