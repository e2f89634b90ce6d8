package com.melnevo.index.repository;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Stream;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.option.FileSystemAccessOption;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.repository.filesystem.FileSystemRepositoryConnectorDescriptorBase;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/** Creates the {@link IFilesRetriever} for a repository connector. */
public class FilesRetrieverFactory {

	/**
	 * Returns the files retriever for the connector or <code>null</code> if the connector offers no
	 * file preview.
	 */
	public static @Nullable IFilesRetriever getFilesRetriever(ERepositoryConnector repositoryConnector,
			GlobalStorageSystem globalStorageSystem) {
		if (repositoryConnector == ERepositoryConnector.FILE_SYSTEM) {
			return (projectMetaInfo, username, credentials,
					connectorConfiguration) -> listFiles(connectorConfiguration, globalStorageSystem);
		}
		return null;
	}

	/**
	 * Lists the files below the input directory of a file system connector, as paths relative to
	 * it. The directory must be whitelisted in the server's file system access option.
	 */
	private static List<String> listFiles(ConnectorConfiguration connectorConfiguration,
			GlobalStorageSystem globalStorageSystem)
			throws StorageException, RepositoryException, ProjectConfigurationException {
		String inputDirectory = connectorConfiguration
				.getOptionValue(FileSystemRepositoryConnectorDescriptorBase.INPUT_DIRECTORY_OPTION);
		if (StringUtils.isEmpty(inputDirectory)) {
			throw new ProjectConfigurationException("Please enter an input directory path!");
		}
		Path root = Paths.get(inputDirectory);
		try {
			FileSystemAccessOption.getOption(globalStorageSystem.openGlobalIndex(ServerOptionIndex.class))
					.validateRepositoryAccess(root);
			try (Stream<Path> files = Files.walk(root)) {
				return files.filter(Files::isRegularFile).map(file -> root.relativize(file).toString().replace('\\', '/'))
						.sorted().toList();
			}
		} catch (IOException e) {
			throw new RepositoryException("Could not read directory " + inputDirectory + ": " + e.getMessage(), e);
		}
	}
}
