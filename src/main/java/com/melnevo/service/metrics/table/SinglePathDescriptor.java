/*
 * Describes one row of a metric table as a root path plus a path relative to it, with the row's
 * resource type and whether its content is excluded. getUniformPath joins the two parts, and
 * equality and hashing cover all four fields.
 */
package com.melnevo.service.metrics.table;

import java.util.Objects;

import org.solmerio.engine.index.resource.utils.EResourceType;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Class to describe a single file system path. */
public class SinglePathDescriptor {

	private String rootPath;

	private String relativePath;

	private EResourceType resourceType;

	/**
	 * Set after construction; it is part of equals and hashCode, so changing it on a descriptor
	 * already held in a hash set changes its hash.
	 */
	private boolean isContentExcluded;

	/**
	 * Initializes field with given values
	 */
	public SinglePathDescriptor(String rootPath, String relativePath, EResourceType resourceType) {
		this.rootPath = rootPath;
		this.relativePath = relativePath;
		this.resourceType = resourceType;
	}

	/** @return relativePath */
	public String getRelativePath() {
		return relativePath;
	}

	/** @return rootPath */
	public String getRootPath() {
		return rootPath;
	}

	/** @return resourceType */
	public EResourceType getResourceType() {
		return resourceType;
	}

	/** @return isContentExcluded */
	public boolean isContentExcluded() {
		return isContentExcluded;
	}

	/** Sets whether the content of this path is excluded. */
	public void setIsContentExcluded(boolean isContentExcluded) {
		this.isContentExcluded = isContentExcluded;
	}

	/**
	 * Concatenates rootPath and relativePath using UniformPathUtils.SEPARATOR
	 * if both are not empty
	 *
	 * @return resulting uniformPath
	 */
	public String getUniformPath() {
		// For example, root src with relative a gives src, the separator and a; an empty relative
		// path gives just the root, which is how a table's own root row resolves.
		if (StringUtils.isEmpty(relativePath)) {
			return rootPath;
		}
		if (StringUtils.isEmpty(rootPath)) {
			return relativePath;
		}
		return rootPath + UniformPathUtils.SEPARATOR + relativePath;
	}

	@Override
	public String toString() {
		String prefix = "";
		// Output looks like [Excluded] . + a (FILE) for an excluded file a under the empty root.
		if (isContentExcluded) {
			prefix = "[Excluded] ";
		}

		String root = rootPath;
		if (StringUtils.isEmpty(root)) {
			root = ".";
		}

		return prefix + root + " + " + relativePath + " (" + resourceType + ")";
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof SinglePathDescriptor) {
			// contentEquals is called on both path strings, so both must be non-null for equals to
			// work.
			return isContentExcluded() == ((SinglePathDescriptor) obj).isContentExcluded()
					&& getRootPath().contentEquals(((SinglePathDescriptor) obj).getRootPath())
					&& getRelativePath().contentEquals(((SinglePathDescriptor) obj).getRelativePath())
					&& getResourceType() == ((SinglePathDescriptor) obj).getResourceType();
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Hashes the same four fields that equals compares, keeping the two consistent.
		return Objects.hash(rootPath, relativePath, resourceType, isContentExcluded);
	}
}
