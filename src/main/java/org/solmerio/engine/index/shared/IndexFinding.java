package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * A finding as created by the analysis and stored in the findings index. Its type is identified by
 * its category and group (see {@link #makeFindingTypeId(String, String)}).
 */
@IndexValueClass(containedInBackup = true)
public class IndexFinding extends DetachedFinding {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Separates category and group in finding type IDs. */
	private static final String TYPE_ID_SEPARATOR = "/";

	/** Constructor. */
	@JsonCreator
	public IndexFinding(@JsonProperty("groupName") String groupName, @JsonProperty("categoryName") String categoryName,
			@JsonProperty("message") String message, @JsonProperty("location") ElementLocation location) {
		super(groupName, categoryName, message, location);
	}

	/** Copy constructor. */
	protected IndexFinding(IndexFinding other) {
		super(other);
	}

	/** Returns the ID of the finding type of the given category and group: <code>category/group</code>. */
	public static String makeFindingTypeId(String categoryName, String groupName) {
		return categoryName + TYPE_ID_SEPARATOR + groupName;
	}

	/** Returns the ID of this finding's type. */
	@JsonProperty("typeId")
	public String getTypeId() {
		return makeFindingTypeId(getCategoryName(), getGroupName());
	}

	/** Returns the group name qualified by the category, e.g. for sorting by group. */
	@JsonIgnore
	public String getQualifiedGroupName() {
		return getCategoryName() + TYPE_ID_SEPARATOR + getGroupName();
	}
}
