/*
 * Stores the user-entered input directory for local file-system repository connectors, validates
 * it, and hands it to the indexing step. initInternal opens the global server option index, and
 * validate later uses that index to check whether connectors may access the directory.
 * setCommonParameters rejects an empty directory and passes it on as the input-directory block
 * parameter before the superclass sets its own parameters. Revision strings are never accepted,
 * and the directory path is reported as the repository URL.
 */
package org.solmerio.engine.index.repository.filesystem;

import com.melnevo.index.repository.filesystem.FileSystemRepositoryConnector;

import java.io.File;
import java.nio.file.Paths;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.option.FileSystemAccessOption;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.repository.base.RepositoryConnectorDescriptorBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for {@link RepositoryConnectorDescriptorBase}s for local file system
 * repositories.
 */
public abstract class FileSystemRepositoryConnectorDescriptorBase extends RepositoryConnectorDescriptorBase {

	/** The default branch name. */
	public static final String DEFAULT_BRANCH_NAME = "default";

	/** Input directory which will be scanned for source files. Exposed to the user. */
	@ConfigExposed(name = "Input directory", description = "The directory containing the code.")
	protected String inputDir;

	/** The global option index. */
	private ServerOptionIndex serverOptionIndex;

	/** Constructor. */
	protected FileSystemRepositoryConnectorDescriptorBase(ERepositoryConnector connectorType) {
		super(connectorType, DEFAULT_BRANCH_NAME);
	}

	/** {@inheritDoc} */
	@Override
	protected void initInternal(ConfigurationInitializationContext context) throws ProjectConfigurationException {
		super.initInternal(context);
		try {
			// A storage failure while opening the index is rewrapped so that callers only have to
			// handle configuration errors.
			serverOptionIndex = context.getGlobalStorageSystem().openGlobalIndex(ServerOptionIndex.class);
		} catch (StorageException exception) {
			throw new ProjectConfigurationException(exception);
		}
	}

	/** Option name for input directory. */
	public static final String INPUT_DIRECTORY_OPTION = "Input directory";

	/**
	 * Sets common block parameters.
	 */
	@Override
	protected void setCommonParameters(TriggerBuilder trigger) throws ProjectConfigurationException {
		// The directory is checked here, before it is passed to the trigger as a block parameter.
		checkNotEmpty(inputDir, INPUT_DIRECTORY_OPTION);
		trigger.addBlockParameter(FileSystemRepositoryConnector.INPUT_DIRECTORY_PARAMETER, inputDir);
		super.setCommonParameters(trigger);
	}

	/** {@inheritDoc} */
	@Override
	public void validate() throws ConnectorValidationException {
		super.validate();
		// This check runs first, so Paths.get and new File below never see a null or empty path.
		if (StringUtils.isEmpty(inputDir)) {
			throw new ConnectorValidationException("Please enter an input directory path!");
		}

		try {
			// The server-wide file-system access option decides whether connectors may use this
			// path, and a storage error while reading it becomes a validation error.
			FileSystemAccessOption.getOption(serverOptionIndex).validateConnectorAccess(Paths.get(inputDir));
		} catch (StorageException e) {
			throw new ConnectorValidationException(e);
		}

		File file = new File(inputDir);
		// isDirectory is false for a missing path and also for a regular file, so a file path gets
		// the same "does not exist" message.
		if (!file.isDirectory()) {
			throw new ConnectorValidationException("Directory does not exist: " + inputDir);
		}
		if (!file.canRead()) {
			throw new ConnectorValidationException("Cannot read from directory: " + inputDir);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected boolean validateRevision(String revision) {
		// Every revision string is rejected; for example, "1234" returns false.
		return false;
	}

	/** {@inheritDoc} */
	@Override
	protected String getRepositoryUrl() {
		// The raw input string is returned as entered, not normalized.
		return inputDir;
	}

}
