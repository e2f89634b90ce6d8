package com.melnevo.index.configuration;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnevo.core.migration.IMigratableVersion;
import com.melnevo.core.migration.MigrationException;

import java.util.Iterator;
import java.util.Map;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.commons.util.JsonSerializationException;

/**
 * The versions of the format of exported analysis profiles, in ascending order. An exported
 * profile is a {@link com.melnevo.core.migration.MelnevoVersionContainer} holding the profile.
 */
public enum EAnalysisProfileVersion implements IMigratableVersion {

	/** The first version of the format. */
	ANALYSIS_PROFILE_VERSION_110 {
		@Override
		public String migrate(String json) {
			return json;
		}
	},

	/**
	 * A profile holds at most one analysis group named "Code Clones": further groups of that name
	 * (e.g. in several quality indicators) are merged into the first one, whose values take
	 * precedence.
	 */
	ANALYSIS_PROFILE_VERSION_111 {
		@Override
		public String migrate(String json) throws MigrationException {
			JsonNode container = readTree(json);
			JsonNode indicators = container.path("content").path("qualityIndicators");
			ObjectNode firstGroup = null;
			for (JsonNode indicator : indicators) {
				Iterator<JsonNode> groups = indicator.path("groups").iterator();
				while (groups.hasNext()) {
					JsonNode group = groups.next();
					if (!CODE_CLONES_GROUP_NAME.equals(group.path("name").asText()) || !group.isObject()) {
						continue;
					}
					if (firstGroup == null) {
						firstGroup = (ObjectNode) group;
						continue;
					}
					mergeOptions(firstGroup, group);
					groups.remove();
				}
			}
			return JsonUtils.serializeToJSON(container);
		}
	};

	/** The current version. */
	public static final EAnalysisProfileVersion CURRENT_VERSION = ANALYSIS_PROFILE_VERSION_111;

	/** Name of the group merged by {@link #ANALYSIS_PROFILE_VERSION_111}. */
	private static final String CODE_CLONES_GROUP_NAME = "Code Clones";

	/** Adds the options of the source group that the target group does not set. */
	private static void mergeOptions(ObjectNode target, JsonNode source) {
		JsonNode sourceOptions = source.path("options");
		if (!sourceOptions.isObject()) {
			return;
		}
		ObjectNode targetOptions = target.path("options").isObject() ? (ObjectNode) target.get("options")
				: target.putObject("options");
		for (Iterator<Map.Entry<String, JsonNode>> fields = sourceOptions.fields(); fields.hasNext();) {
			Map.Entry<String, JsonNode> field = fields.next();
			if (!targetOptions.has(field.getKey())) {
				targetOptions.set(field.getKey(), field.getValue());
			}
		}
	}

	/** Parses the given JSON. */
	private static JsonNode readTree(String json) throws MigrationException {
		try {
			return JsonUtils.deserializeFromJson(json);
		} catch (JsonSerializationException e) {
			throw new MigrationException("Invalid analysis profile: " + e.getMessage(), e);
		}
	}
}
