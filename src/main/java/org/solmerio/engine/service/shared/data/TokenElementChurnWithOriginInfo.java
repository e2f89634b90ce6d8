/*
 * Extends the base churn record of a uniform path and change type with the path and commit the
 * element came from, both written to JSON under their field names. Equality and hashing add both
 * origin fields to the superclass result, so two entries match only when their class, base data,
 * origin path and origin commit all agree.
 */
package org.solmerio.engine.service.shared.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * A {@link TokenElementChurnInfo} with additional information about the origin path and commit.
 */
@ExportToTypeScript
public class TokenElementChurnWithOriginInfo extends TokenElementChurnInfo {

	private static final long serialVersionUID = -8018020205573719462L;

	@JsonProperty("originPath")
	private final String originPath;

	@JsonProperty("originCommit")
	private final CommitDescriptor originCommit;

	public TokenElementChurnWithOriginInfo(String uniformPath, ERepositoryChangeType changeType,
			String originPath,
			CommitDescriptor originCommit) {
		super(uniformPath, changeType);

		this.originPath = originPath;
		this.originCommit = originCommit;
	}

	public String getOriginPath() {
		return originPath;
	}

	public CommitDescriptor getOriginCommit() {
		return originCommit;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		// Comparing exact classes means a plain TokenElementChurnInfo, or any other subclass,
		// never equals an instance of this class.
		if (o == null || getClass() != o.getClass())
			return false;
		if (!super.equals(o))
			return false;
		TokenElementChurnWithOriginInfo that = (TokenElementChurnWithOriginInfo) o;
		// Objects.equals lets a null origin path or commit match another null.
		return Objects.equals(originPath, that.originPath) &&
				Objects.equals(originCommit, that.originCommit);
	}

	@Override
	public int hashCode() {
		// Folding in super.hashCode keeps equal instances, which agree on base data and both
		// origin fields, on the same hash.
		return Objects.hash(super.hashCode(), originPath, originCommit);
	}
}
