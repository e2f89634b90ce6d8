package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.resource.utils.EResourceType;
import org.solmerio.engine.index.util.XXHashUtils;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Representation for a container (directory). A container tree element specifies the children elements and
 * sub-containers that are contained in this container, and the content digest of each child.
 */
@IndexValueClass
public class ContainerInfo implements Serializable {

	/** Prepended to the container hash and storage reference during serialization. */
	public static final String CONTAINER_HASH_PREFIX = "container:";

	/** SolmeRio's serial version UID. */
	private static final long serialVersionUID = 1L;

	/** Serialization name for {@link #uniformPath}. */
	private static final String UNIFORM_PATH_PROPERTY = "uniformPath";

	/** Uniform path of this container. The root container's uniform path is the empty string. */
	@JsonProperty(UNIFORM_PATH_PROPERTY)
	private final String uniformPath;

	/** Deepest relative subdirectory with the sole child being a container. */
	@JsonProperty("deepestRelativePathWithMoreThanOneChild")
	private @NonNull String deepestRelativePathWithMoreThanOneChild = "";

	/**
	 * Child elements (files and directories), mapping their name to the hash value. Directories are indicated by name
	 * and are prefixed with {@link #CONTAINER_HASH_PREFIX} for serialization.
	 */
	@JsonProperty("children")
	private final Map<String, String> children = new HashMap<>();

	/** Constructor. */
	@JsonCreator
	public ContainerInfo(@JsonProperty(value = UNIFORM_PATH_PROPERTY) String uniformPath) {
		this.uniformPath = uniformPath;
	}

	/** Retrieves all children of this container, whether files or sub-containers. */
	public Set<String> getChildren() {
		// This is a live view of the map keys; removing from it removes the child, which
		// removeMatchingChildren relies on.
		return children.keySet();
	}

	/**
	 * Returns the hash value of the given uniform path. For containers, the hash value is returned with
	 * {@link #CONTAINER_HASH_PREFIX} prefixed.
	 */
	public String getHash(String uniformPath) {
		return children.get(uniformPath);
	}

	/** Returns true if the given child name represents a container. */
	public boolean childIsAContainer(String childName) {
		// Throws for a name that is not a child, because the map lookup then yields null.
		return children.get(childName).startsWith(CONTAINER_HASH_PREFIX);
	}

	/** Get a mapping of children to their {@link EResourceType}. */
	public Map<String, EResourceType> getChildrenWithResourceType() {
		// Collectors.toMap rejects null values, so the mapping function must never return null. A
		// child stored with a null value maps to UNKNOWN.
		return children.entrySet().stream()
				.collect(Collectors.toMap(Map.Entry::getKey, entry -> valueToResourceType(entry.getValue())));
	}

	/** Convert the given child value to it's resource type. */
	private static EResourceType valueToResourceType(@Nullable String value) {
		if (value == null) {
			return EResourceType.UNKNOWN;
		}
		if (value.startsWith(CONTAINER_HASH_PREFIX)) {
			return EResourceType.CONTAINER;
		}
		return EResourceType.FILE;
	}

	/** Retrieves the uniform path of this container. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Inserts or updates (if already present) the given child element. */
	public void insertOrUpdateChildElementWithHash(String uniformPath, String hash) {
		children.put(uniformPath, hash);
	}

	/** Inserts or updates (if already present) the given child container. */
	public void insertOrUpdateChildContainer(String uniformPath, String deepestRelativePathWithMoreThanOneChild) {
		// For containers, the stored value is the prefix plus the deepest relative path rather
		// than a content hash. For example, path "java/org" is stored as "container:java/org".
		children.put(uniformPath, CONTAINER_HASH_PREFIX + deepestRelativePathWithMoreThanOneChild);
	}

	/** Deletes the given child from the children of the container. */
	public void deleteChild(String uniformPath) {
		children.remove(uniformPath);
	}

	/**
	 * Removes all children of this container that match the condition provided.
	 *
	 * @param condition
	 *            function that receives the full path of a child and checks for some property to match the path.
	 */
	public void removeMatchingChildren(Predicate<String> condition) {
		getChildren().removeIf(path -> {
			String fullPath;
			// The root container has the empty path, so its children are tested without a leading
			// separator.
			if (uniformPath.isEmpty()) {
				fullPath = path;
			} else {
				fullPath = uniformPath + UniformPathUtils.SEPARATOR + path;
			}
			// For a container child, the stored deepest relative path is appended. Container "src"
			// with child "main" stored as "container:java/org" is tested as src, main and java/org
			// joined by the separator.
			if (childIsAContainer(path)) {
				fullPath += UniformPathUtils.SEPARATOR + StringUtils.stripPrefix(children.get(path), CONTAINER_HASH_PREFIX);
			}
			return condition.test(fullPath);
		});
	}

	/** Returns the deepest relative path with more than one child. */
	public @NonNull String getDeepestRelativePathWithMoreThanOneChild() {
		return deepestRelativePathWithMoreThanOneChild;
	}

	/** Sets {@link #deepestRelativePathWithMoreThanOneChild} for this container. */
	public void setDeepestRelativePathWithMoreThanOneChild(@NonNull String deepestRelativePathWithMoreThanOneChild) {
		// The non-null annotation is not checked at runtime. A null stored here is printed by
		// toString as "null".
		this.deepestRelativePathWithMoreThanOneChild = deepestRelativePathWithMoreThanOneChild;
	}

	/** Compute the content digest for a given (serialized) container. This digest uses xxHash64. */
	public static String calculateContentDigest(String content) {
		// Long.toHexString treats the hash as unsigned and drops leading zeros. For example, 255
		// gives "ff", and a negative hash gives 16 hex digits.
		return Long.toHexString(XXHashUtils.xxhash64(content));
	}

	/** Returns whether this container has any children. */
	public boolean isEmpty() {
		return children.isEmpty();
	}

	/** Returns the number of children. */
	public int size() {
		return children.size();
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(uniformPath + " (" + deepestRelativePathWithMoreThanOneChild + "):");
		// Keys are sorted so the output is the same regardless of HashMap iteration order.
		for (String key : CollectionUtils.sort(children.keySet())) {
			builder.append(" " + key + "->" + children.get(key));
		}
		return builder.toString();
	}

}
