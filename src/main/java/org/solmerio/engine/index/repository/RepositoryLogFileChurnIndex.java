package org.solmerio.engine.index.repository;

import org.solmerio.engine.index.base.CommitAssociationIndexBase;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Relates a {@link RepositoryLogFileChurn} with a
 * {@link org.solmerio.engine.index.shared.CommitDescriptor}.
 * <p>
 * NOTE: This class is part of project index files, it is marked with
 * {@link Index} and implements
 * {@link IProjectIndex}. Change it in a compatible way (see
 * {@link IProjectIndex} for details). It is marked as
 * {@link IRollbackableIndex}.
 */
@Index(name = RepositoryLogFileChurnIndex.INDEX_NAME, options = { EStorageOption.COMMIT_ISOLATED })
public class RepositoryLogFileChurnIndex extends
		CommitAssociationIndexBase<RepositoryLogFileChurn> implements
		IProjectIndex, IRollbackableIndex {

	/** The name of this index. */
	public static final String INDEX_NAME = "repository-log-file-churn";

	/**
	 * Creates a new instance.
	 */
	public RepositoryLogFileChurnIndex(IStore store) {
		// The storage behaviour comes from the base class and the @Index options. INDEX_NAME
		// identifies the stored data, so changing it or the stored value type must stay compatible
		// with existing index files.
		super(store);
	}

}
