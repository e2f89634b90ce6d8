package org.solmerio.engine.index.repository.base;

import com.google.common.base.Preconditions;

/**
 * Result of a fetching operation indicating whether the commit tree is fully expanded for the current update range.
 */
public class CommitTreeExpansionResult {

	/**
	 * Whether the commit tree was updated in each enabled branch (or not everything could be fetched, and another run
	 * is required).
	 */
	public final boolean fullyExpanded;
	/**
	 * Whether any work was actually performed and {@link RepositoryConnectionBase#updateLiveBranches(ICommitTree)} has
	 * to be called.
	 */
	public final boolean performedActualWork;

	/** Private constructor, use the builder to instantiate the instance. */
	private CommitTreeExpansionResult(boolean fullyExpanded, boolean performedActualWork) {
		this.fullyExpanded = fullyExpanded;
		this.performedActualWork = performedActualWork;
	}

	/** Allows creating result builder. */
	public static CommitTreeExpansionResultBuilder builder() {
		return new CommitTreeExpansionResultBuilder();
	}

	@Override
	public String toString() {
		return "CommitTreeExpansionResult{" + "fullyExpanded=" + fullyExpanded + ", performedActualWork="
				+ performedActualWork + '}';
	}

	/**
	 * Builder for a {@link CommitTreeExpansionResult}.
	 * <p>
	 * All properties are mandatory.
	 */
	public static class CommitTreeExpansionResultBuilder {

		/**
		 * Boxed so that null marks a property that was never set. That lets build() detect a
		 * missing call.
		 */
		private Boolean performedActualWork = null;
		private Boolean fullyExpanded = null;

		public CommitTreeExpansionResultBuilder withFullyExpanded(boolean fullyExpanded) {
			this.fullyExpanded = fullyExpanded;
			return this;
		}

		public CommitTreeExpansionResultBuilder withPerformedActualWork(boolean performedActualWork) {
			this.performedActualWork = performedActualWork;
			return this;
		}

		/**
		 * Creates the actual fetching result from the builder.
		 */
		public CommitTreeExpansionResult build() {
			// Throws a NullPointerException if withFullyExpanded or withPerformedActualWork was
			// not called. Neither property has a default.
			Preconditions.checkNotNull(fullyExpanded);
			Preconditions.checkNotNull(performedActualWork);
			// Both values are non-null here, so the unboxing cannot throw.
			return new CommitTreeExpansionResult(fullyExpanded, performedActualWork);
		}
	}

}
