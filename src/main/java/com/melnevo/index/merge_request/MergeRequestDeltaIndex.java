package com.melnevo.index.merge_request;

import java.io.Serializable;
import java.util.Optional;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** The analysis delta of each merge request (by its identifier), as last computed for its source commit. */
@Index(name = MergeRequestDeltaIndex.INDEX_NAME, options = EStorageOption.NO_ROLLBACK,
		valueClasses = MergeRequestDeltaIndex.MergeRequestDelta.class)
public class MergeRequestDeltaIndex implements IProjectIndex {

	/** Name of the index. */
	public static final String INDEX_NAME = "merge-request-deltas";

	private final SerializationBasedValueIndex<MergeRequestDelta> delegate;

	/** Constructor. */
	public MergeRequestDeltaIndex(IStore store) {
		delegate = new SerializationBasedValueIndex<>(store);
	}

	/** Stores the delta of the merge request. */
	public void setDelta(MergeRequestIdentifier identifier, MergeRequestDelta delta) throws StorageException {
		delegate.setValue(identifier.toString(), delta);
	}

	/** Returns the delta of the merge request, if computed. */
	public Optional<MergeRequestDelta> getDelta(MergeRequestIdentifier identifier) throws StorageException {
		return Optional.ofNullable(delegate.getValue(identifier.toString()));
	}

	/** The findings a merge request brings into its target branch, computed for a source and target commit. */
	public static class MergeRequestDelta implements Serializable {

		private static final long serialVersionUID = 1L;

		/** The analyzed commit of the source branch. */
		@JsonProperty("sourceCommit")
		public final CommitDescriptor sourceCommit;

		/** The analyzed commit of the target branch. */
		@JsonProperty("targetCommit")
		public final CommitDescriptor targetCommit;

		/** The findings delta. */
		@JsonProperty("findingDelta")
		public final FindingDelta findingDelta;

		/** Constructor. */
		@JsonCreator
		public MergeRequestDelta(@JsonProperty("sourceCommit") CommitDescriptor sourceCommit,
				@JsonProperty("targetCommit") CommitDescriptor targetCommit,
				@JsonProperty("findingDelta") FindingDelta findingDelta) {
			this.sourceCommit = sourceCommit;
			this.targetCommit = targetCommit;
			this.findingDelta = findingDelta;
		}
	}
}
