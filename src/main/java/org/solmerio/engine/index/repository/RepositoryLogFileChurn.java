package org.solmerio.engine.index.repository;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;
import java.util.StringJoiner;

import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ElementHistoryEntry;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Value object for file churn grouped per commit.
 * <p>
 * NOTE: This class is part of project index files, it is marked with
 * {@link IndexValueClass}. Change it in a compatible way (see
 * {@link IndexValueClass} for details).
 */
@IndexValueClass
public final class RepositoryLogFileChurn extends CommitAssociatedObjectBase implements Serializable {

	/** Property name of num added files. */
	private static final String NUM_ADDED_FILES_PROPERTY = "numAddedFiles";

	/** Property name of num changed files. */
	private static final String NUM_CHANGED_FILES_PROPERTY = "numChangedFiles";

	/** Property name of num deleted files. */
	private static final String NUM_DELETED_FILES_PROPERTY = "numDeletedFiles";

	/** Property name of num moved files. */
	private static final String NUM_MOVED_FILES_PROPERTY = "numMovedFiles";

	/** Property name of num copied files. */
	private static final String NUM_COPIED_FILES_PROPERTY = "numCopiedFiles";

	/** {@link Serializable} UID **/
	private static final long serialVersionUID = 0;

	/** Number of added files. */
	@JsonProperty(NUM_ADDED_FILES_PROPERTY)
	private final int numAddedFiles;

	/** Number of changed files. */
	@JsonProperty(NUM_CHANGED_FILES_PROPERTY)
	private final int numChangedFiles;

	/** Number of deleted files. */
	@JsonProperty(NUM_DELETED_FILES_PROPERTY)
	private final int numDeletedFiles;

	/** Number of moved files. */
	@JsonProperty(NUM_MOVED_FILES_PROPERTY)
	private final int numMovedFiles;

	/** Number of copied files. */
	@JsonProperty(NUM_COPIED_FILES_PROPERTY)
	private final int numCopiedFiles;

	/**
	 * Constructor.
	 */
	@JsonCreator
	public RepositoryLogFileChurn(@JsonProperty("commit") CommitDescriptor commit,
								  @JsonProperty(NUM_ADDED_FILES_PROPERTY) int numAddedFiles,
								  @JsonProperty(NUM_CHANGED_FILES_PROPERTY) int numChangedFiles,
								  @JsonProperty(NUM_DELETED_FILES_PROPERTY) int numDeletedFiles,
								  @JsonProperty(NUM_MOVED_FILES_PROPERTY) int numMovedFiles,
								  @JsonProperty(NUM_COPIED_FILES_PROPERTY) int numCopiedFiles) {
		// The JSON property names match the field constants and are part of the stored index
		// format. Renaming them breaks reading existing data.
		super(commit);
		this.numAddedFiles = numAddedFiles;
		this.numChangedFiles = numChangedFiles;
		this.numDeletedFiles = numDeletedFiles;
		this.numMovedFiles = numMovedFiles;
		this.numCopiedFiles = numCopiedFiles;
	}

	/**
	 * Number of added files.
	 */
	public int getNumAddedFiles() {
		return numAddedFiles;
	}

	/**
	 * Number of changed files.
	 */
	public int getNumChangedFiles() {
		return numChangedFiles;
	}

	/**
	 * Number of deleted files.
	 */
	public int getNumDeletedFiles() {
		return numDeletedFiles;
	}

	/**
	 * Number of moved files.
	 */
	public int getNumMovedFiles() {
		return numMovedFiles;
	}

	/**
	 * Number of copied files.
	 */
	public int getNumCopiedFiles() {
		return numCopiedFiles;
	}

	/**
	 * Computes aggregated file churn information for the given
	 * {@link ElementHistoryEntry}s of a {@link CommitDescriptor}.
	 */
	public static RepositoryLogFileChurn aggregate(
			CommitDescriptor commit,
			PairList<String, ElementHistoryEntry> values) {
		int numAdded = 0;
		int numChanged = 0;
		int numDeleted = 0;
		int numMoved = 0;
		int numCopied = 0;
		Set<String> moveOrigins = new HashSet<>();

		// Only the history entries are counted, and the paired strings are ignored.
		for (ElementHistoryEntry entry : values.getSecondList()) {
			switch (entry.getChangeType()) {
				case ADD:
					numAdded++;
					break;
				case EDIT:
					numChanged++;
					break;
				case DELETE:
					numDeleted++;
					break;
				case MOVE:
					numMoved++;
					moveOrigins.add(entry.getOriginPath());
					break;
				case COPY:
					numCopied++;
					break;
				// Uploads from external analysis are not file churn.
				case EXTERNAL_ANALYSIS_UPLOAD:
					// not counted as churn
					break;
				// A new ERepositoryChangeType constant must get a case here, otherwise aggregation
				// fails for it.
				default:
					throw new AssertionError(
							"Unknown repository change type: "
									+ entry.getChangeType());
			}
		}
		// Moved files are excluded from the deleted count: each move origin also has a DELETE entry.
		return new RepositoryLogFileChurn(commit, numAdded, numChanged, numDeleted - moveOrigins.size(), numMoved,
				numCopied);
	}

	/**
	 * Lists only non-zero counts in the order added, changed, deleted, copied, moved, for example
	 * "2 added, 1 deleted". All zeros give an empty string.
	 */
	@Override
	public String toString() {
		StringJoiner files = new StringJoiner(", ");
		if (numAddedFiles > 0) {
			files.add(numAddedFiles + " added");
		}

		if (numChangedFiles > 0) {
			files.add(numChangedFiles + " changed");
		}

		if (numDeletedFiles > 0) {
			files.add(numDeletedFiles + " deleted");
		}
		if (numCopiedFiles > 0) {
			files.add(numCopiedFiles + " copied");
		}

		if (numMovedFiles > 0) {
			files.add(numMovedFiles + " moved");
		}

		return files.toString();
	}
}
