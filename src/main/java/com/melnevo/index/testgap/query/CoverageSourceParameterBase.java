package com.melnevo.index.testgap.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.index.testgap.MethodLastTestedIndex;

/**
 * The coverage sources of a test gap request: the partitions of the current project and the patterns of the
 * projects whose coverage is cross-annotated.
 */
public abstract class CoverageSourceParameterBase {

	/** Returns the partitions as given; may be null. */
	protected abstract List<String> getRawPartitions();

	/** Returns whether all partitions are used, as given. */
	protected abstract boolean isRawAllPartitions();

	/** Returns the patterns of the cross-annotation projects, as given; may be null. */
	protected abstract List<String> getRawCrossAnnotationProjectPatterns();

	/** Returns whether all partitions are used: asked for, or no partition given. */
	public boolean useAllPartitions() {
		return isRawAllPartitions() || getPartitions().isEmpty();
	}

	/** Returns the partitions as given, never null. */
	public List<String> getPartitions() {
		List<String> partitions = getRawPartitions();
		if (partitions == null) {
			return new ArrayList<>();
		}
		return new ArrayList<>(partitions);
	}

	/** Returns the partitions, all of the index if all partitions are used. */
	public List<String> getPartitions(MethodLastTestedIndex methodLastTestedIndex) throws StorageException {
		if (useAllPartitions()) {
			return methodLastTestedIndex.getPartitions();
		}
		return getPartitions();
	}

	/** Returns the projects the cross-annotation patterns match. */
	public Collection<PublicProjectId> getCrossAnnotationProjects(ProjectIndex projectIndex) throws StorageException {
		List<String> patterns = getRawCrossAnnotationProjectPatterns();
		if (patterns == null || patterns.isEmpty()) {
			return new ArrayList<>();
		}
		return projectIndex.resolvePatterns(patterns);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "partitions=" + getPartitions() + ", all-partitions=" + isRawAllPartitions()
				+ ", cross-annotation-project-patterns=" + getRawCrossAnnotationProjectPatterns();
	}
}
