package org.solmerio.engine.index.shared;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Info about a clone class. */
@IndexValueClass
public class CloneClassInfo implements Serializable {

	/** Serial version UID. */
	private static final long serialVersionUID = 1;

	/** The clones. */
	private final List<CloneInfo> clones = new ArrayList<>();

	/** Getter. */
	public UnmodifiableList<CloneInfo> getClones() {
		return CollectionUtils.asUnmodifiable(clones);
	}

	/** Adds the given clone to this clone class. */
	public void addClone(CloneInfo clone) {
		// Duplicates are kept, and insertion order holds until sortClones is called.
		clones.add(clone);
	}

	/**
	 * Sorts the clones by their natural order.
	 */
	public void sortClones() {
		// This sorts in place by the natural order of CloneInfo. The sort is stable, so clones
		// that compare equal keep their insertion order.
		Collections.sort(clones);
	}
}
