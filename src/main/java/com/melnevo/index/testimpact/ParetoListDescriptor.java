package com.melnevo.index.testimpact;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** A named, stored pareto list: the uniform paths of tests in the order they are to be run. */
public class ParetoListDescriptor implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1;

	/** The name of the list. */
	@JsonProperty("name")
	private final String name;

	/** The uniform paths of the tests, in order. */
	@JsonProperty("list")
	private final ArrayList<String> list;

	/** Constructor. */
	@JsonCreator
	public ParetoListDescriptor(@JsonProperty("name") String name, @JsonProperty("list") List<String> list) {
		this.name = name;
		this.list = new ArrayList<>(list);
	}

	/** @see #name */
	public String getName() {
		return name;
	}

	/** @see #list */
	public List<String> getList() {
		return list;
	}
}
