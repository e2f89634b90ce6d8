package com.melnevo.service.testimpact.prioritization;

import java.util.Collection;
import java.util.Comparator;
import java.util.Set;

import com.melnevo.index.testimpact.MethodId;

/**
 * A test, or a cluster of tests, that a prioritization strategy ranks. Besides its rank and score it tracks which
 * changed methods it covers and how many of them it adds to the coverage of the tests ranked before it.
 */
public interface IPrioritizableTests {

	/** Orders by the current score, lowest first. */
	Comparator<IPrioritizableTests> COMPARATOR_BY_SCORE = Comparator.comparingDouble(IPrioritizableTests::getCurrentScore);

	/** Sets the (1-based) rank. */
	void setRank(int rank);

	/** Returns the current score; higher scores are selected first. */
	double getCurrentScore();

	/** Sets the current score. */
	void setCurrentScore(double score);

	/** Returns the reasons of the selection. */
	Set<ETestSelectionReason> getSelectionReasons();

	/** Returns the duration in milliseconds, or the given default if it is unknown. */
	long getDurationInMs(long defaultDuration);

	/** Returns the methods covered. */
	Set<MethodId> getCoveredMethods();

	/** Returns the changed methods covered (set by {@link #initAdditionallyCoveredMethods(Set)}). */
	Set<MethodId> getCoveredChangedMethods();

	/**
	 * Determines the covered changed methods from the modified methods and makes all of them the methods currently
	 * covered additionally; the count of additionally covered methods starts at 0.
	 */
	void initAdditionallyCoveredMethods(Set<MethodId> modifiedMethods);

	/** Makes all covered changed methods the methods currently covered additionally again. */
	void resetCurrentAdditionallyCoveredMethods();

	/** Removes methods that other tests cover already from the methods currently covered additionally. */
	void removeFromCurrentAdditionallyCoveredMethods(Collection<MethodId> methods);

	/** Returns the number of methods currently covered additionally. */
	int getNumberOfCurrentAdditionallyCoveredMethods();

	/** Counts one more method that this test covered first. */
	void incrementNumberOfAdditionallyCoveredMethods();
}
