package com.melnevo.index.simulink.clones;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.lib.commons.digest.MD5Digest;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * A fragment of a Simulink subsystem used to find identical parts of subsystems: the names of its blocks and the hash
 * of their normalized structure. Fragments are stored by the raw key of the subsystem they belong to (see
 * {@link #buildRawKey(String, String)}); fragments with equal hashes are identical.
 */
@IndexValueClass
public class SimulinkCloneFragment implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Separates the uniform path of the model and the location of the subsystem in raw keys. */
	private static final String KEY_SEPARATOR = "#";

	/** The hash of the fragment. */
	private final MD5Digest hash;

	/** The names of the blocks of the fragment, relative to the subsystem. */
	private final List<String> blockNames;

	/** Constructor. */
	public SimulinkCloneFragment(MD5Digest hash, List<String> blockNames) {
		this.hash = hash;
		this.blockNames = new ArrayList<>(blockNames);
	}

	/** Returns the key of the fragments of the subsystem at the location (its id) in the model with the path. */
	public static String buildRawKey(String uniformPath, String location) {
		return uniformPath + KEY_SEPARATOR + location;
	}

	/** Returns the hash. */
	public MD5Digest getHash() {
		return hash;
	}

	/** Returns the names of the blocks. */
	public List<String> getBlockNames() {
		return Collections.unmodifiableList(blockNames);
	}
}
