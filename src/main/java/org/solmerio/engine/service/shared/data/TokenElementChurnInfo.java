package org.solmerio.engine.service.shared.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

import org.solmerio.engine.index.shared.ERepositoryChangeType;

/** The change of an element (file) in a commit: its path and the kind of change. */
public class TokenElementChurnInfo implements Serializable {

	/** Version of serialized instances of this class. */
	private static final long serialVersionUID = 1L;

	/** The uniform path of the element. */
	@JsonProperty("uniformPath")
	private final String uniformPath;

	/** The kind of change. */
	@JsonProperty("changeType")
	private final ERepositoryChangeType changeType;

	/** Constructor. */
	public TokenElementChurnInfo(String uniformPath, ERepositoryChangeType changeType) {
		this.uniformPath = uniformPath;
		this.changeType = changeType;
	}

	/** @see #uniformPath */
	public String getUniformPath() {
		return uniformPath;
	}

	/** @see #changeType */
	public ERepositoryChangeType getChangeType() {
		return changeType;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		TokenElementChurnInfo that = (TokenElementChurnInfo) o;
		return Objects.equals(uniformPath, that.uniformPath) && changeType == that.changeType;
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(uniformPath, changeType);
	}
}
