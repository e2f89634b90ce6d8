package org.solmerio.engine.persistence.store.tsdb.node;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.tsdb.block.util.ByteArraySlice;

/**
 * Iterator over a BTree for forward iteration.
 */
public class BTreeIterator {

	private final BTreeNodeBase<?> rootNode;

	private BTreeLeafNode lastLeaf;

	/**
	 * One child index per inner level from the root down, then the entry index inside lastLeaf as
	 * the last element, so the size is the tree depth plus one.
	 */
	private final List<Integer> indexes = new ArrayList<>();

	/** Constructor requires the root node of the tree. */
	/* package */ BTreeIterator(BTreeNodeBase<?> rootNode) {
		this.rootNode = rootNode;
	}

	/**
	 * Moves the iterator to the first position, returns {@code true} if the tree is not empty, {@code false} otherwise.
	 * After calling this, {@link #getKey()} and {@link #getValue()} return valid values, as long as the block nodes
	 * remain cached.
	 */
	public boolean first() throws StorageException {
		indexes.clear();
		BTreeNodeBase<?> node = rootNode;

		while (node instanceof BTreeInnerNode) {
			// Always the leftmost child, so every inner level starts at index 0.
			indexes.add(0);
			node = ((BTreeInnerNode) node).getFirstChild();
		}
		lastLeaf = (BTreeLeafNode) node;

		indexes.add(0);

		// An empty root leaf yields false. indexes still holds a position, so getKey must not be
		// called then.
		return lastLeaf.getSize() > 0;
	}

	/**
	 * Moves the iterator to the first position where the key is larger than or equal to the given key.
	 */
	public boolean seek(ByteArraySlice key) throws StorageException {
		return seek(new CompositeKey(key));
	}

	/**
	 * Moves the iterator to the first position where the key is larger than or equal to the given key.
	 */
	public boolean seek(CompositeKey key) throws StorageException {
		indexes.clear();
		BTreeNodeBase<?> node = rootNode;

		while (node instanceof BTreeInnerNode) {
			int index = ((BTreeInnerNode) node).determineChildIndexAndLoadChild(key);
			indexes.add(index);
			node = ((BTreeInnerNode) node).getChild(index);
		}
		lastLeaf = (BTreeLeafNode) node;

		int insertionPoint = lastLeaf.getInsertionPointForKey(key);
		if (insertionPoint < lastLeaf.getSize()) {
			indexes.add(insertionPoint);
			return true;
		} else {
			// A root leaf has no sibling to move on to.
			if (rootNode instanceof BTreeLeafNode) {
				// the only leaf holds no key larger than or equal to the given key
				return false;
			}
			// key is located on the next page
			indexes.add(0);
			// The leaf slot holds 0 before advance runs, so the first entry of the next leaf
			// becomes current.
			return advance((BTreeInnerNode) rootNode, 0);
		}
	}

	/**
	 * Moves the iterator forward. Returns true, if there is a valid entry. After calling this, {@link #getKey()} and
	 * {@link #getValue()} return valid values, as long as the block nodes remain cached.
	 */
	public boolean next() throws StorageException {
		// lastIndex is 0 only when the root itself is the leaf.
		int lastIndex = indexes.size() - 1;
		int leafIndex = indexes.get(lastIndex);
		leafIndex++;
		if (leafIndex < lastLeaf.getSize()) {
			indexes.set(lastIndex, leafIndex);
			return true;
		}

		// switch to next leaf node
		if (lastIndex == 0) {
			// this is the root node, and there is no next leaf node
			return false;
		}

		// advance only updates inner levels, so the leaf index must be reset here.
		indexes.set(lastIndex, 0);
		// advance returns true if there is a next leaf node and sets up the iterator accordingly
		return advance((BTreeInnerNode) rootNode, 0);
	}

	/**
	 * Advances the index at the given level, recursing into the tree if the index reaches the number of children in the
	 * given node.
	 * 
	 * @param node
	 *            the node containing the child node under consideration
	 * @param level
	 *            the level of the inner node under consideration, corresponding to the index in {@link #indexes}
	 * @return true, if there is a next leaf node.
	 */
	private boolean advance(BTreeInnerNode node, int level) throws StorageException {
		// Deepest level first. When a level is exhausted it resets its index to 0, so after a
		// higher level moves right, all lower indexes already match the leftmost descent below.
		int index = indexes.get(level);
		BTreeNodeBase<?> child = node.getChild(index);
		if (child instanceof BTreeInnerNode) {
			if (advance((BTreeInnerNode) child, level + 1)) {
				return true;
			}
		}
		if (index + 1 < node.getSize()) {
			// The child being left is released so its block can be evicted.
			node.releaseChild(index);

			// continue one to the right
			indexes.set(level, index + 1);

			// dive to the left
			child = node.getChild(index + 1);
			while (child instanceof BTreeInnerNode) {
				// Leftmost descent matches the lower indexes that were reset to 0 on the way up.
				child = ((BTreeInnerNode) child).getFirstChild();
			}

			lastLeaf = (BTreeLeafNode) child;
			return true;
		} else {
			// continue one up
			indexes.set(level, 0);
			return false;
		}
	}

	/** Returns the key of the currently pointed to entry. */
	public CompositeKey getKey() {
		return lastLeaf.getKey(indexes.get(indexes.size() - 1));
	}

	/** Returns the value of the currently pointed to entry. */
	public ByteArraySlice getValue() {
		return lastLeaf.getValue(indexes.get(indexes.size() - 1));
	}

}
