package com.melnevo.service.testimpact.prioritization;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.testimpact.MethodId;

/** Base class of prioritizable tests: rank, score and the bookkeeping of additionally covered methods. */
public abstract class PrioritizableTestBase implements IPrioritizableTests, Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1;

	/** The (1-based) rank; 0 if not ranked. */
	@JsonProperty("rank")
	private int rank;

	/** The current score. */
	@JsonProperty("currentScore")
	private double currentScore;

	/** The number of covered methods that no test ranked before covered. */
	@JsonProperty("additionallyCoveredMethods")
	private int numberOfAdditionallyCoveredMethods;

	/** The covered methods that were changed. */
	@JsonIgnore
	private HashSet<MethodId> coveredChangedMethods = new HashSet<>();

	/** The covered changed methods that the tests selected so far do not cover. */
	@JsonIgnore
	private HashSet<MethodId> currentAdditionallyCoveredMethods = new HashSet<>();

	/** Returns the (1-based) rank. */
	public int getRank() {
		return rank;
	}

	@Override
	public void setRank(int rank) {
		this.rank = rank;
	}

	@Override
	public double getCurrentScore() {
		return currentScore;
	}

	@Override
	public void setCurrentScore(double score) {
		this.currentScore = score;
	}

	@Override
	@JsonIgnore
	public Set<MethodId> getCoveredChangedMethods() {
		return coveredChangedMethods;
	}

	@Override
	public void initAdditionallyCoveredMethods(Set<MethodId> modifiedMethods) {
		coveredChangedMethods = new HashSet<>(getCoveredMethods());
		coveredChangedMethods.retainAll(modifiedMethods);
		numberOfAdditionallyCoveredMethods = 0;
		resetCurrentAdditionallyCoveredMethods();
	}

	@Override
	public void resetCurrentAdditionallyCoveredMethods() {
		currentAdditionallyCoveredMethods = new HashSet<>(coveredChangedMethods);
	}

	@Override
	public void removeFromCurrentAdditionallyCoveredMethods(Collection<MethodId> methods) {
		currentAdditionallyCoveredMethods.removeAll(methods);
	}

	@Override
	@JsonIgnore
	public int getNumberOfCurrentAdditionallyCoveredMethods() {
		return currentAdditionallyCoveredMethods.size();
	}

	@Override
	public void incrementNumberOfAdditionallyCoveredMethods() {
		numberOfAdditionallyCoveredMethods++;
	}
}
