package com.melnevo.core.migration;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.nio.charset.StandardCharsets;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;

/**
 * The JSON envelope of exported configurations (project configurations, analysis profiles,
 * ...): the content together with the server version and the version of the content's format,
 * so that imports of older files can be migrated.
 */
public class MelnevoVersionContainer {

	private static final String MELNEVO_VERSION_PROPERTY = "melnevoVersion";

	private static final String VERSION_PROPERTY = "version";

	private static final String CONTENT_PROPERTY = "content";

	/** The server version that wrote the container. */
	@JsonProperty(MELNEVO_VERSION_PROPERTY)
	private final String melnevoVersion;

	/** The name of the content format version. */
	@JsonProperty(VERSION_PROPERTY)
	private final String version;

	/** The content. */
	@JsonProperty(CONTENT_PROPERTY)
	private final JsonNode content;

	@JsonCreator
	private MelnevoVersionContainer(@JsonProperty(MELNEVO_VERSION_PROPERTY) String melnevoVersion,
			@JsonProperty(VERSION_PROPERTY) String version, @JsonProperty(CONTENT_PROPERTY) JsonNode content) {
		this.melnevoVersion = melnevoVersion;
		this.version = version;
		this.content = content;
	}

	/** Returns the JSON of a container holding the content in the given (current) version. */
	public static <V extends Enum<V> & IMigratableVersion> String toJson(Object content, V version) {
		MelnevoVersionContainer container = new MelnevoVersionContainer(EMelnevoVersion.CURRENT_VERSION.toString(),
				version.name(), JsonUtils.getObjectMapper().valueToTree(content));
		return JsonUtils.serializeToJSONPrettyPrinted(container);
	}

	/** Returns a download of the container JSON (see {@link #toJson}) under the given file name. */
	public static <V extends Enum<V> & IMigratableVersion> Response toFileDownload(Object content, V version,
			String fileName) {
		byte[] json = toJson(content, version).getBytes(StandardCharsets.UTF_8);
		return Response.ok(json, MediaType.APPLICATION_JSON_TYPE)
				.header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + fileName + "\"").build();
	}

	/**
	 * Reads a container, migrates it from the version it was written in to the current version
	 * step by step and returns its content.
	 *
	 * @param description
	 *            names the content in error messages, e.g. "project configuration".
	 */
	public static <T, V extends Enum<V> & IMigratableVersion> T fromJson(byte[] data, Class<T> type,
			V currentVersion, String description) throws MigrationException {
		String json = new String(data, StandardCharsets.UTF_8);
		V storedVersion = readContainer(json, description).getVersion(currentVersion, description);
		if (storedVersion.ordinal() > currentVersion.ordinal()) {
			throw new MigrationException("The " + description + " was written by a newer version ("
					+ storedVersion.name() + ") than this server supports (" + currentVersion.name() + ").");
		}
		V[] versions = currentVersion.getDeclaringClass().getEnumConstants();
		for (int i = storedVersion.ordinal() + 1; i <= currentVersion.ordinal(); i++) {
			json = versions[i].migrate(json);
		}
		try {
			return JsonUtils.deserializeFromJson(
					JsonUtils.serializeToJSON(readContainer(json, description).content), type);
		} catch (JsonSerializationException e) {
			throw new MigrationException("Invalid " + description + ": " + e.getMessage(), e);
		}
	}

	private static MelnevoVersionContainer readContainer(String json, String description)
			throws MigrationException {
		MelnevoVersionContainer container;
		try {
			container = JsonUtils.deserializeFromJson(json, MelnevoVersionContainer.class);
		} catch (JsonSerializationException e) {
			throw new MigrationException("Invalid " + description + ": " + e.getMessage(), e);
		}
		if (container == null || container.version == null || container.content == null) {
			throw new MigrationException("Invalid " + description + ": expected an object with the properties '"
					+ VERSION_PROPERTY + "' and '" + CONTENT_PROPERTY + "'.");
		}
		return container;
	}

	private <V extends Enum<V>> V getVersion(V currentVersion, String description) throws MigrationException {
		try {
			return Enum.valueOf(currentVersion.getDeclaringClass(), version);
		} catch (IllegalArgumentException e) {
			throw new MigrationException("Unknown version '" + version + "' of the " + description + ".", e);
		}
	}
}
