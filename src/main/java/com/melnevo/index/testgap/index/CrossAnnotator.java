package com.melnevo.index.testgap.index;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.ExecutedMethodIndex;

/**
 * Annotates methods of the current project with their executions in other projects (cross-annotation): a method
 * counts as executed by another project if that project's {@link ExecutedMethodIndex} holds its key.
 */
public class CrossAnnotator {

	/** The executed-method indexes of the other projects, by priority. */
	private final List<ExecutedMethodIndex> crossAnnotationIndexes;

	private CrossAnnotator(List<ExecutedMethodIndex> crossAnnotationIndexes) {
		this.crossAnnotationIndexes = crossAnnotationIndexes;
	}

	/** Creates an annotator for a request that is not about an issue; the storage system is the current project's. */
	public static CrossAnnotator createForNonIssueRequest(List<ExecutedMethodIndex> crossAnnotationIndexes,
			ProjectStorageSystem storageSystem) {
		return new CrossAnnotator(new ArrayList<>(crossAnnotationIndexes));
	}

	/** Returns the indexes, by priority, of the projects that executed the method. */
	public List<ExecutedMethodIndex> getCrossAnnotationExecutedIndexesFor(AssociatedMethodInfo methodInfo)
			throws StorageException {
		List<ExecutedMethodIndex> result = new ArrayList<>();
		for (ExecutedMethodIndex index : crossAnnotationIndexes) {
			if (index.getLastExecutionTimestamp(methodInfo.getKey()) != null) {
				result.add(index);
			}
		}
		return result;
	}

	/**
	 * Returns the timestamp of the latest execution of the method in any of the other projects, or 0 if none
	 * executed it.
	 */
	public long getLatestCrossAnnotationExecution(String methodKey) throws StorageException {
		long latest = 0;
		for (ExecutedMethodIndex index : crossAnnotationIndexes) {
			Long timestamp = index.getLastExecutionTimestamp(methodKey);
			if (timestamp != null) {
				latest = Math.max(latest, timestamp);
			}
		}
		return latest;
	}
}
