package org.solmerio.engine.index.repository.filesystem;

import java.io.File;

import org.solmerio.engine.index.core.annotations.BranchingLayerAccess;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.GlobalIndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.base.RepositoryConnectorBase;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.lib.commons.date.DateUtils;

/**
 * Repository connector for a local file system.
 */
public class FileSystemRepositoryConnector extends RepositoryConnectorBase {

	/** Name of the input directory parameter. */
	public static final String INPUT_DIRECTORY_PARAMETER = "input-directory";

	/** Base directory containing the code. */
	@StepParameter(INPUT_DIRECTORY_PARAMETER)
	private File baseDirectory;

	/** Cache database. */
	@BranchingLayerAccess(value = FileSystemCacheIndex.class, indexName = "fs-cache")
	protected IBranchingLayer fileSystemCacheBranchingLayer;

	/** This index is needed during {@link #createConnection()}. */
	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private ServerOptionIndex serverOptionIndex;

	/**
	 * Flag to indicate whether the elements provided by this connector are hidden.
	 */
	private boolean hiddenElementConnector;

	/** Initializes the connector. */
	public void init(boolean hiddenElementConnector) {
		// Without this call the flag keeps its default of false, and every connection created
		// afterwards receives false.
		this.hiddenElementConnector = hiddenElementConnector;
	}

	/** {@inheritDoc} */
	@Override
	protected IRepositoryConnection createConnection() {
		// The clock is read once per call, so each connection carries the time at which it was
		// created.
		long timestamp = DateUtils.getNow().getTime();
		// The cache layer, the read-only option index and the base directory are filled through
		// their annotations, not by this class.
		return new FileSystemRepositoryConnection(connectionIdentifier, defaultBranchName, baseDirectory,
				getCodePatternSupport(), getTestCodePatternSupport(), startDateOrRevision, endDateOrRevision,
				branchingEnabled, getBranchPatternSupport(), timestamp, fileSystemCacheBranchingLayer,
				hiddenElementConnector, serverOptionIndex);
	}
}
