package org.solmerio.engine.index.shared;

import java.io.Serializable;
import java.util.Objects;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Identifies a merge (pull) request by its repository and its number there. The string form is
 * <code>id@repository</code>.
 */
@IndexValueClass(containedInBackup = true)
public class MergeRequestIdentifier implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Separates ID and repository in the string form. */
	private static final char SEPARATOR = '@';

	/** The name of the repository. */
	public final String repositoryName;

	/** The number of the merge request in the repository. */
	public final long id;

	/** Constructor. */
	public MergeRequestIdentifier(String repositoryName, long id) {
		this.repositoryName = repositoryName;
		this.id = id;
	}

	/**
	 * Parses the string form (see {@link #toString()}).
	 *
	 * @throws IllegalArgumentException if the string is not of the form <code>id@repository</code>.
	 */
	public static MergeRequestIdentifier fromString(String idWithRepositoryName) {
		int separatorIndex = idWithRepositoryName.indexOf(SEPARATOR);
		if (separatorIndex <= 0) {
			throw new IllegalArgumentException("Expected <id>@<repository>, but got " + idWithRepositoryName);
		}
		try {
			return new MergeRequestIdentifier(idWithRepositoryName.substring(separatorIndex + 1),
					Long.parseLong(idWithRepositoryName.substring(0, separatorIndex)));
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Invalid merge request id in " + idWithRepositoryName, e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		return other instanceof MergeRequestIdentifier otherIdentifier && id == otherIdentifier.id
				&& Objects.equals(repositoryName, otherIdentifier.repositoryName);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(repositoryName, id);
	}

	/** Returns <code>id@repository</code>. */
	@Override
	public String toString() {
		return Long.toString(id) + SEPARATOR + repositoryName;
	}
}
