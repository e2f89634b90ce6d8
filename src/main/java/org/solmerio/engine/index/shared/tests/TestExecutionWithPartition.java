package org.solmerio.engine.index.shared.tests;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A test execution as stored for a partition: the execution, the commit it was uploaded for and the commits of the
 * executions it follows in the test's history. An artificial merge execution is the one carried into a merge commit
 * from its parents: it passes its predecessors on but is no execution of its own.
 */
public class TestExecutionWithPartition implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1;

	/** The partition the execution was uploaded to. */
	@JsonProperty("partition")
	private final String partition;

	/** The execution. */
	@JsonProperty("testExecution")
	private final TestExecution testExecution;

	/** The commit of the execution. */
	@JsonProperty("commit")
	private final CommitDescriptor commit;

	/** The commits of the previous executions of the same test. */
	@JsonProperty("predecessorCommits")
	private final Set<CommitDescriptor> predecessorCommits;

	/** Whether the execution was carried into a merge commit rather than uploaded for it. */
	@JsonProperty("artificialMergeTestExecution")
	private final boolean artificialMergeTestExecution;

	/** Constructor. */
	@JsonCreator
	public TestExecutionWithPartition(@JsonProperty("partition") String partition,
			@JsonProperty("testExecution") TestExecution testExecution,
			@JsonProperty("commit") CommitDescriptor commit,
			@JsonProperty("predecessorCommits") Set<CommitDescriptor> predecessorCommits,
			@JsonProperty("artificialMergeTestExecution") boolean artificialMergeTestExecution) {
		this.partition = partition;
		this.testExecution = testExecution;
		this.commit = commit;
		this.predecessorCommits = predecessorCommits == null ? new HashSet<>() : new HashSet<>(predecessorCommits);
		this.artificialMergeTestExecution = artificialMergeTestExecution;
	}

	/** @see #partition */
	public String getPartition() {
		return partition;
	}

	/** @see #testExecution */
	public TestExecution getTestExecution() {
		return testExecution;
	}

	/** @see #commit */
	public CommitDescriptor getCommit() {
		return commit;
	}

	/** @see #predecessorCommits */
	public Set<CommitDescriptor> getPredecessorCommits() {
		return predecessorCommits;
	}

	/** @see #artificialMergeTestExecution */
	public boolean isArtificialMergeTestExecution() {
		return artificialMergeTestExecution;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		if (!(other instanceof TestExecutionWithPartition otherExecution)) {
			return false;
		}
		return Objects.equals(partition, otherExecution.partition)
				&& Objects.equals(testExecution, otherExecution.testExecution)
				&& Objects.equals(commit, otherExecution.commit)
				&& predecessorCommits.equals(otherExecution.predecessorCommits)
				&& artificialMergeTestExecution == otherExecution.artificialMergeTestExecution;
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(partition, testExecution, commit, predecessorCommits, artificialMergeTestExecution);
	}
}
