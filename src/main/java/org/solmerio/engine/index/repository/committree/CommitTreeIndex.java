package org.solmerio.engine.index.repository.committree;

import java.util.Map;
import java.util.UUID;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ProjectIndexWithDynamicNameBase;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * Stores the {@link CommitTree} of a single repository, and the detailed tree a coarse connection derives its
 * tree from. Each repository has its own instance, named by {@link #getIndexNameForRepository(String)}.
 */
@Index(name = "(dynamic)", valueClasses = CommitTree.class)
public class CommitTreeIndex extends ProjectIndexWithDynamicNameBase implements IRollbackableIndex {

	/** Suffix of the index name after the repository identifier. */
	private static final String INDEX_NAME_SUFFIX = "-commit-tree";

	/** Key of the commit tree. */
	private static final String TREE_KEY = "tree";

	/** Key of the detailed commit tree. */
	private static final String DETAILED_TREE_KEY = "detailed-tree";

	/** Constructor. */
	public CommitTreeIndex(IStore store) {
		super(store);
	}

	/** Returns the name of the commit tree index of the repository with the given identifier. */
	public static String getIndexNameForRepository(String repositoryIdentifier) {
		return repositoryIdentifier + INDEX_NAME_SUFFIX;
	}

	/** Loads the commit tree; an empty tree if none was stored. */
	public CommitTree loadTree() throws StorageException {
		return load(false);
	}

	/** Loads the detailed commit tree; an empty tree if none was stored. */
	public CommitTree loadDetailedTree() throws StorageException {
		return load(true);
	}

	/** Loads the (detailed) tree and attaches it to this index. */
	private CommitTree load(boolean detailed) throws StorageException {
		CommitTree tree = StorageUtils.deserialize(store.getWithString(getKey(detailed)));
		if (tree == null) {
			tree = new CommitTree();
		}
		tree.attach(this, detailed);
		return tree;
	}

	/** Stores the (detailed) tree. */
	/* package */ void storeTree(CommitTree tree, boolean detailed) throws StorageException {
		store.putWithString(getKey(detailed), StorageUtils.serialize(tree));
	}

	/** Returns the key of the (detailed) tree. */
	private static String getKey(boolean detailed) {
		if (detailed) {
			return DETAILED_TREE_KEY;
		}
		return TREE_KEY;
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Removes the nodes after the rollback timestamps from both trees. The trees are expanded again afterwards.
	 */
	@Override
	public void performRollback(Map<String, Long> timestampByBranch, UUID rollbackId) throws StorageException {
		store.performWithLock(() -> {
			for (boolean detailed : new boolean[] { false, true }) {
				if (store.getWithString(getKey(detailed)) == null) {
					continue;
				}
				CommitTree tree = load(detailed);
				tree.removeNodesAfter(timestampByBranch);
				tree.resetLastExpandedTimestamp();
				tree.persist();
			}
		});
	}
}
