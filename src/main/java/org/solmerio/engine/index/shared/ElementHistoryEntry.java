package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * History entry of a single element. Each {@link ElementHistoryEntry} addresses a specific version
 * in the history of an element. The version is given by a commit.
 * <p>
 * Each {@link ElementHistoryEntry} addresses either a change of the element, a change of origin of
 * the element or an ingestion of an external analysis.
 * <ul>
 *   <li>A {@link ElementHistoryEntry} is a change of the element if {@link #getChangeType()}
 *     is one of {@link EElementHistoryChangeType#ADD}, {@link EElementHistoryChangeType#EDIT},
 *     {@link EElementHistoryChangeType#DELETE}, {@link EElementHistoryChangeType#EXTERNAL_ANALYSIS_UPLOAD}.
 *     In this case {@link #getOriginCommit()} and {@link #getOriginPath()} are null.
 *   </li>
 *   <li>A {@link ElementHistoryEntry} is a change of origin if {@link #getChangeType()}
 *     is contained in {@link EElementHistoryChangeType#ORIGIN_CHANGE}. In this case
 *     {@link #getOriginCommit()} and {@link #getOriginPath()} describe the origin.
 *   </li>
 * </ul>
 * The version of the element itself is given by {@link #getCommit()}.
 */
@IndexValueClass
public class ElementHistoryEntry extends CommitAssociatedObjectBase {

	/** Serial version uid. */
	private static final long serialVersionUID = 1L;

	/** Field for {@link #changeType}. */
	protected static final String CHANGE_TYPE_PROPERTY = "changeType";

	/** field for {@link #originPath}. */
	protected static final String ORIGIN_PATH_PROPERTY = "originPath";

	/** field for {@link #originCommit}. */
	protected static final String ORIGIN_COMMIT_PROPERTY = "originCommit";

	/** The type of change performed in the {@link #getCommit()}. */
	@JsonProperty(CHANGE_TYPE_PROPERTY)
	private final EElementHistoryChangeType changeType;

	/**
	 * Path of the corresponding origin in the {@link #getOriginCommit()}. Only set for changes of
	 * origin, otherwise null.
	 */
	@JsonProperty(ORIGIN_PATH_PROPERTY)
	private final @Nullable String originPath;

	/**
	 * Version of {@link #getOriginPath()} for a change of origin. Only set for changes of origin,
	 * otherwise null.
	 */
	@JsonProperty(ORIGIN_COMMIT_PROPERTY)
	private final @Nullable CommitDescriptor originCommit;

	/**
	 * Creates a {@link ElementHistoryEntry} which describes an immediate change of the element
	 * caused by the specified {@link CommitDescriptor}. Possible {@link #getChangeType()}s for this
	 * method are {@link EElementHistoryChangeType#ADD}, {@link EElementHistoryChangeType#EDIT},
	 * {@link EElementHistoryChangeType#DELETE}, {@link EElementHistoryChangeType#EXTERNAL_ANALYSIS_UPLOAD}
	 */
	public ElementHistoryEntry(EElementHistoryChangeType changeType, CommitDescriptor commit) {
		super(commit);

		// Only the four direct change types pass, and a null type fails too. Guava's checkState
		// throws IllegalStateException here, not IllegalArgumentException. The message points to
		// origin changes because any other type has to go through the origin constructor.
		Preconditions.checkState(
				changeType == EElementHistoryChangeType.ADD || changeType == EElementHistoryChangeType.EDIT
						|| changeType == EElementHistoryChangeType.DELETE
						|| changeType == EElementHistoryChangeType.EXTERNAL_ANALYSIS_UPLOAD,
				"You cannot instantiate an ElementHistoryEntry for a changed origin when no origin path and origin version are given.");

		this.changeType = changeType;

		// A direct change never has an origin. toString treats a null originPath as "no origin",
		// so both fields stay null together.
		originPath = null;
		originCommit = null;
	}

	/**
	 * Creates a {@link ElementHistoryEntry} which describes a change of the element in the
	 * {@link #getCommit()} caused by a change of the origin. The {@link #getChangeType()} must be
	 * contained in {@link EElementHistoryChangeType#ORIGIN_CHANGE}. An origin path is mandatory.
	 */
	public ElementHistoryEntry(@NonNull String originPath,
			@NonNull CommitDescriptor originCommit,
			CommitDescriptor commit, EElementHistoryChangeType changeType) {
		super(commit);

		// The path is asserted before the type check, so a null path fails first even when the
		// type is also wrong. originCommit is stored as given.
		CCSMAssert.isNotNull(originPath,
				"Should not instantiate an element history for a change in origin with an origin path of null");

		// The type must be in the ORIGIN_CHANGE set, so the direct types ADD, EDIT, DELETE and
		// EXTERNAL_ANALYSIS_UPLOAD are rejected here.
		Preconditions.checkState(EElementHistoryChangeType.ORIGIN_CHANGE.contains(changeType),
				"You cannot instantiate an ElementHistoryEntry for a changed origin without specifying an origin change type.");

		this.changeType = changeType;
		this.originPath = originPath;
		this.originCommit = originCommit;
	}

	/** Copy constructor. */
	protected ElementHistoryEntry(ElementHistoryEntry other) {
		// This copies references. The copy shares the same CommitDescriptor instances with the
		// source entry.
		super(other.getCommit());
		changeType = other.changeType;
		originPath = other.originPath;
		originCommit = other.originCommit;
	}

	/** {@link JsonCreator} constructor. */
	@JsonCreator
	protected ElementHistoryEntry(@JsonProperty(CHANGE_TYPE_PROPERTY) EElementHistoryChangeType changeType,
			@JsonProperty(ORIGIN_PATH_PROPERTY) @Nullable String originPath,
			@JsonProperty(ORIGIN_COMMIT_PROPERTY) @Nullable CommitDescriptor originCommit,
			@JsonProperty("commit") CommitDescriptor commit) {
		// This constructor runs neither check, so stored JSON loads as written, with any
		// combination of type and origin fields.
		super(commit);

		this.changeType = changeType;
		this.originPath = originPath;
		this.originCommit = originCommit;
	}

	/** See {@link #changeType}. */
	public EElementHistoryChangeType getChangeType() {
		return changeType;
	}

	/** See {@link #originPath}. */
	public @Nullable String getOriginPath() {
		return originPath;
	}

	/** See {@link #originCommit}. */
	public @Nullable CommitDescriptor getOriginCommit() {
		return originCommit;
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		result.append(changeType);
		result.append(" @ ");
		result.append(getCommit());

		// The origin suffix is printed only when originPath is set. For example, an EDIT prints
		// "EDIT @ c1", and an origin change prints "... @ c1 origin: a/B.java @ c0".
		if (originPath != null) {
			result.append(" origin: ");
			result.append(originPath);
			result.append(" @ ");
			result.append(originCommit);
		}

		return result.toString();
	}

	@Override
	public int hashCode() {
		// This uses the same fields as equals, plus the base hash, so equal entries always hash
		// alike.
		return Objects.hash(super.hashCode(), changeType, originPath, originCommit);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		// Because the classes must match exactly, a subclass instance never equals a plain entry
		// with the same fields.
		if (o == null || getClass() != o.getClass())
			return false;
		if (!super.equals(o))
			return false;
		ElementHistoryEntry that = (ElementHistoryEntry) o;
		return changeType == that.changeType && Objects.equals(originPath, that.originPath)
				&& Objects.equals(originCommit, that.originCommit);
	}

}
