package com.melnevo.index.repository;

import java.util.Optional;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/** Resolves a revision of a repository (e.g. a commit hash) to the commit it was analyzed as. */
public interface IRevisionResolver {

	/** Returns the commit of the revision, if it was analyzed. */
	Optional<CommitDescriptor> resolveToCommitDescriptor(String revision) throws StorageException;
}
