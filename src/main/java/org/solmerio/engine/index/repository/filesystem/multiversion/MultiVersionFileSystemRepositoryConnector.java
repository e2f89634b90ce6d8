package org.solmerio.engine.index.repository.filesystem.multiversion;

import java.io.File;

import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.core.step.IProfilingMonitor;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.base.RepositoryConnectorBase;

/**
 * Configures a connection to a directory that holds one sub-directory per commit, each with the complete source
 * tree of that commit (see {@link MultiVersionFileSystemCommit} for the names of the sub-directories).
 */
public class MultiVersionFileSystemRepositoryConnector extends RepositoryConnectorBase {

	/** Name of the input directory parameter. */
	public static final String INPUT_DIRECTORY_PARAMETER = "input-directory";

	/** The directory holding the commit directories. */
	@StepParameter(INPUT_DIRECTORY_PARAMETER)
	private File baseDirectory;

	/** {@inheritDoc} */
	@Override
	protected IRepositoryConnection createConnection(IProfilingMonitor monitor, ICancelable cancelable) {
		return new MultiVersionFileSystemRepositoryConnection(getBaseParameters(), baseDirectory);
	}
}
