/*
 * Holds four commit counts as an immutable value: one overall and one each for windows of 30 days,
 * 7 days and 24 hours. Jackson builds it through the annotated constructor and writes it from the
 * annotated fields, so JSON going in and out uses the same four property names.
 */
package org.solmerio.engine.service.repository;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** The number of commits of a project's repositories, overall and in recent periods. */
public class RepositoryActivitySummary {

	/**
	 * Total commits with no time limit; the constructor stores all four counts as given and checks
	 * no relation between them.
	 */
	@JsonProperty("commitsOverall")
	private final int commitsOverall;

	@JsonProperty("commitsLast30Days")
	private final int commitsLast30Days;

	@JsonProperty("commitsLast7Days")
	private final int commitsLast7Days;

	@JsonProperty("commitsLast24Hours")
	private final int commitsLast24Hours;

	/** Constructor. */
	@JsonCreator
	public RepositoryActivitySummary(@JsonProperty("commitsOverall") int commitsOverall,
			@JsonProperty("commitsLast30Days") int commitsLast30Days,
			@JsonProperty("commitsLast7Days") int commitsLast7Days,
			@JsonProperty("commitsLast24Hours") int commitsLast24Hours) {
		// Each parameter's JsonProperty name matches its field's, so a serialized summary reads
		// back with the same values.
		this.commitsOverall = commitsOverall;
		this.commitsLast30Days = commitsLast30Days;
		this.commitsLast7Days = commitsLast7Days;
		this.commitsLast24Hours = commitsLast24Hours;
	}

	/** @see #commitsOverall */
	public int getCommitsOverall() {
		return commitsOverall;
	}

	/** @see #commitsLast30Days */
	public int getCommitsLast30Days() {
		return commitsLast30Days;
	}

	/** @see #commitsLast7Days */
	public int getCommitsLast7Days() {
		return commitsLast7Days;
	}

	/** @see #commitsLast24Hours */
	public int getCommitsLast24Hours() {
		return commitsLast24Hours;
	}
}
