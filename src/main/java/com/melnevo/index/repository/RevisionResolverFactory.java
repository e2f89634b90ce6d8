package com.melnevo.index.repository;

import java.util.Optional;

import org.solmerio.engine.index.repository.RepositoryRevisionIndex;
import org.solmerio.engine.index.repository.RepositoryRevisionIndex.RevisionAndRepository;
import org.solmerio.engine.index.repository.base.RepositoryConnectorDescriptorBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.IMelnevoServiceInfo;
import org.solmerio.lib.commons.collections.PairList;

/** Creates the {@link IRevisionResolver} for the repository of a connector. */
public class RevisionResolverFactory {

	private RevisionResolverFactory() {
		// utility class
	}

	/**
	 * Returns the resolver of the connector's repository in the project: it looks the revision up in the project's
	 * {@link RepositoryRevisionIndex}, among the commits of that repository, and takes the first commit.
	 */
	public static Optional<IRevisionResolver> getRevisionResolver(IMelnevoServiceInfo serviceInfo,
			RepositoryConnectorDescriptorBase connectorDescriptor, InternalProjectId projectId) {
		String repositoryIdentifier = connectorDescriptor.getConnectorIdentifier();
		return Optional.of(revision -> {
			PairList<CommitDescriptor, RevisionAndRepository> candidates = serviceInfo.getIndexLayer()
					.openProjectIndex(projectId, RepositoryRevisionIndex.class, null).getCommits(revision);
			Optional<CommitDescriptor> result = Optional.empty();
			for (int i = 0; i < candidates.size(); i++) {
				if (repositoryIdentifier.equals(candidates.getSecond(i).getRepositoryIdentifier())
						&& (result.isEmpty() || candidates.getFirst(i).compareTo(result.get()) < 0)) {
					result = Optional.of(candidates.getFirst(i));
				}
			}
			return result;
		});
	}
}
