/*
 * Bundles the options of a test impact request with the values resolved from them: the baseline
 * commit reduced to its timestamp, the fully resolved end commit, and the set of partitions to
 * consider. The static create method resolves these against the project storage. TiaDataRetriever
 * reads the result through the get-prefixed accessors to filter tests by partition and to compare
 * change times against the baseline.
 */
package com.melnevo.service.testimpact;

import com.melnevo.index.testimpact.CoverageUnitToMethodsMapIndex;
import com.melnevo.index.testimpact.TiaRequestOptions;

import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.util.UnresolvedCommitDescriptorUtils;

/**
 * Contains information from the request and additional tia request details options
 * which cause an adaption of the retrieved impacted tests.
 */
public record TiaDataRetrieverOptions(TiaRequestOptions tiaRequestOptions, long resolvedBaselineTimestamp,
									  CommitDescriptor endCommit,
									  Set<String> partitions) {

	/**
	 * Resolves the baseline commit and end commit and collects all partitions.
	 *
	 * @throws StorageException if commit indexes can't be retrieved from the
	 *                          {@link CommitResolvingStorageSystem}
	 */
	public static TiaDataRetrieverOptions create(TiaRequestOptions tiaRequestOptions,
												 CommitResolvingStorageSystem projectStorageSystem) throws StorageException {
		// Only the baseline's timestamp is kept, since it is compared against implementation
		// change times and impact reasons.
		long baselineTimestamp = resolveCommit(tiaRequestOptions.getBaselineCommit(), projectStorageSystem)
				.getTimestamp();
		CommitDescriptor endCommit = resolveCommit(tiaRequestOptions.getEndCommit(), projectStorageSystem);

		// Partitions are resolved after the end commit because the fallback reads the coverage
		// index as of that commit.
		Set<String> partitions = getPartitions(tiaRequestOptions.getPartitions(), endCommit, projectStorageSystem);
		return new TiaDataRetrieverOptions(tiaRequestOptions, baselineTimestamp, endCommit, partitions);
	}

	private static CommitDescriptor resolveCommit(UnresolvedCommitDescriptor unresolvedCommit,
												  CommitResolvingStorageSystem projectStorageSystem) throws StorageException {
		// The commit descriptor index is passed as a supplier and opened without a history access
		// option.
		return UnresolvedCommitDescriptorUtils.resolve(unresolvedCommit,
				() -> projectStorageSystem.openProjectIndex(CommitDescriptorIndex.class, null));
	}

	/**
	 * Collects all partitions if no specific partition was requested.
	 */
	private static Set<String> getPartitions(Set<String> partitions, CommitDescriptor endCommit,
											 CommitResolvingStorageSystem projectStorageSystem) throws StorageException {
		// An empty request means every partition with recorded coverage at the end commit; if
		// there are none, the set stays empty and every partition check in the retriever fails.
		if (partitions.isEmpty()) {
			CoverageUnitToMethodsMapIndex testsToMethodsMapIndex = projectStorageSystem.openProjectIndex(
					CoverageUnitToMethodsMapIndex.class, IndexUtils.createReadHistoryAccessOption(endCommit));
			return new HashSet<>(testsToMethodsMapIndex.getPartitions());
		}
		// Copied into a new set so the record holds its own mutable set rather than the caller's.
		return new HashSet<>(partitions);
	}

	public long getResolvedBaselineTimestamp() {
		return resolvedBaselineTimestamp;
	}

	public CommitDescriptor getEndCommit() {
		return endCommit;
	}

	public Set<String> getPartitions() {
		return partitions;
	}
}
