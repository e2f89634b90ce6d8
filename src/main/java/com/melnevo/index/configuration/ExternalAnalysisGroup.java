package com.melnevo.index.configuration;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Optional;
import java.util.regex.Pattern;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.service.shared.ServiceUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * An analysis group for findings of an external tool: the findings whose type ids match the
 * group's mapping (a regular expression) belong to the group.
 */
@IndexValueClass(containedInBackup = true)
public class ExternalAnalysisGroup implements Serializable {

	/** Serial UID */
	private static final long serialVersionUID = 1L;

	/** The name of the analysis group. */
	@JsonProperty("groupName")
	private final String groupName;

	/** Regular expression matching the type ids of the group's findings. */
	@JsonProperty("mapping")
	private final String mapping;

	/** The compiled mapping, created lazily. */
	@JsonIgnore
	private transient @Nullable Pattern mappingPattern;

	/** Constructor. */
	@JsonCreator
	public ExternalAnalysisGroup(@JsonProperty("groupName") String groupName,
			@JsonProperty("mapping") String mapping) {
		this.groupName = groupName;
		this.mapping = mapping;
	}

	/** Returns {@link #groupName}. */
	public String getGroupName() {
		return groupName;
	}

	/** Returns {@link #mapping}. */
	public String getMapping() {
		return mapping;
	}

	/** Returns whether the finding type with the given id belongs to this group. */
	public boolean contains(String findingTypeId) {
		if (mappingPattern == null) {
			mappingPattern = Pattern.compile(mapping);
		}
		return mappingPattern.matcher(findingTypeId).matches();
	}

	/** Returns an error message if the group name is no valid identifier. */
	public Optional<String> validateIdentifiers() {
		return ServiceUtils.getErrorMessageForInvalidIdentifiers(groupName, "Group name");
	}
}
