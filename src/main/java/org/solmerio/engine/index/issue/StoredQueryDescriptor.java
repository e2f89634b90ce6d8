package org.solmerio.engine.index.issue;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** A query (on issues, specification items or tests) stored under a name, by which other queries can use it. */
@ExportToTypeScript
public class StoredQueryDescriptor implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The name of the query, which is also its key. */
	@JsonProperty("name")
	private final String name;

	/** The query string. */
	@JsonProperty("query")
	private final String query;

	@JsonCreator
	public StoredQueryDescriptor(@JsonProperty("name") String name, @JsonProperty("query") String query) {
		this.name = name;
		this.query = query;
	}

	/** Returns the name of the query. */
	public String getName() {
		return name;
	}

	/** Returns the query string. */
	public String getQuery() {
		return query;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		StoredQueryDescriptor that = (StoredQueryDescriptor) o;
		return Objects.equals(name, that.name) && Objects.equals(query, that.query);
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, query);
	}

	@Override
	public String toString() {
		return name + ": " + query;
	}
}
