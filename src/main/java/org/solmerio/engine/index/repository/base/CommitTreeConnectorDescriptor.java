package org.solmerio.engine.index.repository.base;

import org.solmerio.engine.core.pattern.StringTransformation;

/** A connector whose repository is read into a commit tree (see {@link RepositoryConnectorDescriptorBase}). */
public interface CommitTreeConnectorDescriptor {

	/** Returns the repository's name of the default branch. */
	String getDefaultBranchName();

	/** Returns the transformation from the repository's branch names to the local ones. */
	StringTransformation getBranchTransformation();

	/** Returns the name of the index holding the commit tree of the repository. */
	String getCommitTreeName();
}
