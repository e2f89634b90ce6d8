/*
 * Holds the settings of a file-system repository and builds connections from them. The input
 * directory, the file system cache branching layer and the server option index arrive through
 * field annotations; the hidden-element flag arrives through init, which both the change retriever
 * and the content updater call right before createConnection. Each connection is given the time at
 * which it was created.
 */
package com.melnevo.index.repository.filesystem;

import java.io.File;

import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.index.core.annotations.BranchingLayerAccess;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.GlobalIndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.core.step.IProfilingMonitor;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.base.RepositoryConnectorBase;
import org.solmerio.engine.index.repository.filesystem.FileSystemCacheIndex;
import org.solmerio.engine.index.repository.filesystem.FileSystemRepositoryConnection;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.lib.commons.date.DateTimeUtils;

/** Configures a connection to a file-system repository. */
public class FileSystemRepositoryConnector extends RepositoryConnectorBase {

	/** {@value #INPUT_DIRECTORY_PARAMETER} */
	public static final String INPUT_DIRECTORY_PARAMETER = "input-directory";

	/** Directory to read files from in the file system. */
	@StepParameter(INPUT_DIRECTORY_PARAMETER)
	private File baseDirectory;

	/** The file system cache branching layer. */
	@BranchingLayerAccess(value = FileSystemCacheIndex.class, indexName = "fs-cache")
	protected IBranchingLayer fileSystemCacheBranchingLayer;

	/**
	 * Read-only access to the global server options; the index is passed through to each
	 * connection unchanged.
	 */
	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private ServerOptionIndex serverOptionIndex;

	/**
	 * Stays false until init sets it, and createConnection passes its current value through.
	 */
	private boolean hiddenElementConnector;

	/** Initializes the connector. */
	public void init(boolean hiddenElementConnector) {
		this.hiddenElementConnector = hiddenElementConnector;
	}

	@Override
	protected IRepositoryConnection createConnection(IProfilingMonitor profilingMonitor, ICancelable cancelable)
			throws RepositoryException {
		// Taken anew in milliseconds on each call, so two connections from one connector carry
		// different timestamps.
		long timestamp = DateTimeUtils.millisNow();

		return new FileSystemRepositoryConnection(getBaseParameters(), baseDirectory, timestamp,
				fileSystemCacheBranchingLayer, hiddenElementConnector, serverOptionIndex);
	}
}
