package org.solmerio.engine.sourcecode.coverage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * The probe coverage of a file (e.g. MC/DC): its probes, and whether they are exact, which they cease to be when
 * differing probes of several sources are merged.
 */
public class ProbeCoverageInfo implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1;

	/** Whether the probes are exact. */
	private boolean exact;

	/** The probes. */
	private ArrayList<CoverageProbeBase> probes = new ArrayList<>();

	/** Constructor. */
	public ProbeCoverageInfo(boolean exact) {
		this.exact = exact;
	}

	/** @see #probes */
	public UnmodifiableList<CoverageProbeBase> getProbes() {
		return new UnmodifiableList<>(probes);
	}

	/** @see #probes */
	public void setProbes(List<CoverageProbeBase> probes) {
		this.probes = new ArrayList<>(probes);
	}

	/** @see #exact */
	public boolean isExact() {
		return exact;
	}

	/**
	 * Merges the probes of the other info into this one. Returns whether that was trivial: one side has no probes or
	 * both have the same. Otherwise the probes of both are kept and the result is no longer exact.
	 */
	public boolean mergeWith(ProbeCoverageInfo other) {
		if (other.probes.isEmpty() || other.probes.equals(probes)) {
			exact &= other.exact;
			return true;
		}
		if (probes.isEmpty()) {
			probes = new ArrayList<>(other.probes);
			exact &= other.exact;
			return true;
		}
		probes.addAll(other.probes);
		exact = false;
		return false;
	}
}
