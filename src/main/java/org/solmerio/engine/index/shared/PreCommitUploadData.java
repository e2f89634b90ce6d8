package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The files uploaded for a pre-commit analysis: the new or changed files with content and the deleted files. */
public class PreCommitUploadData {

	/** Uniform paths of added or changed files mapped to their content. */
	@JsonProperty("uniformPathToContentMap")
	private final Map<String, String> uniformPathToContentMap;

	/** Uniform paths of deleted files. */
	@JsonProperty("deletedUniformPaths")
	private final List<String> deletedUniformPaths;

	/** Constructor. */
	@JsonCreator
	public PreCommitUploadData(@JsonProperty("uniformPathToContentMap") Map<String, String> uniformPathToContentMap,
			@JsonProperty("deletedUniformPaths") List<String> deletedUniformPaths) {
		this.uniformPathToContentMap = uniformPathToContentMap == null ? null : new HashMap<>(uniformPathToContentMap);
		this.deletedUniformPaths = deletedUniformPaths == null ? null : new ArrayList<>(deletedUniformPaths);
	}

	/** @see #uniformPathToContentMap */
	public Map<String, String> getUniformPathToContentMap() {
		return uniformPathToContentMap;
	}

	/** @see #deletedUniformPaths */
	public List<String> getDeletedUniformPaths() {
		return deletedUniformPaths;
	}

	/** Returns whether both parts are set and no file has null content. */
	@JsonIgnore
	public boolean isValid() {
		return uniformPathToContentMap != null && deletedUniformPaths != null
				&& !uniformPathToContentMap.containsValue(null);
	}
}
