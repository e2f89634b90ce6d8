package com.melnevo.index.merge_request;

import com.melnevo.index.findings.calculation.BasicFindingsFilterSettings;
import com.melnevo.index.findings.calculation.FindingsCalculationInfo;

import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.repository.MergeAncestorExplorer;
import org.solmerio.engine.index.repository.MergeBaseInfo;
import org.solmerio.engine.index.repository.MergeBaseResolver;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Base class of the triggers that fetch one merge request from the platform hosting it (scheduled by the platform's
 * web hook) and store it in the {@link MergeRequestIndex}, with its findings delta (the findings its source branch
 * brings into its target branch, as far as both are analyzed) in the {@link MergeRequestDeltaIndex}. The job
 * parameter names the merge request (see {@link #buildJobParameter(MergeRequestIdentifier, String)}).
 *
 * @param <P> the platform's representation of a merge request.
 * @param <C> the client with which the platform is queried.
 */
public abstract class MergeRequestUpdateTriggerBase<P, C> extends PrivilegedTriggerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Separates the merge request from the extra parameter in the job parameter. */
	private static final String PARAMETER_SEPARATOR = "\n";

	/**
	 * Builds the job parameter for the merge request and the platform specific extra parameter (e.g. the server the
	 * request came from), which may be null.
	 */
	public static String buildJobParameter(MergeRequestIdentifier identifier, @Nullable String extraParameter) {
		if (extraParameter == null) {
			return identifier.toString();
		}
		return identifier + PARAMETER_SEPARATOR + extraParameter;
	}

	@Override
	public void execute() throws Exception {
		String parameter = jobDescriptor.getParameter();
		CCSMAssert.isNotNull(parameter, "The merge request update needs a merge request as parameter");
		String[] parts = parameter.split(PARAMETER_SEPARATOR, 2);
		MergeRequestIdentifier identifier = MergeRequestIdentifier.fromString(parts[0]);
		String extraParameter = parts.length > 1 ? parts[1] : null;

		ProjectStorageSystem storageSystem = indexLayer
				.openNonCommitResolvingProjectStorageSystem(jobDescriptor.getInternalProjectId());
		MergeRequestIndex mergeRequestIndex = storageSystem.openProjectIndex(MergeRequestIndex.class, null);
		C client = createClient(identifier, extraParameter);
		for (MergeRequestIdentifier mergeRequestIdentifier : listMergeRequests(client, identifier, extraParameter)) {
			Optional<P> platformMergeRequest = fetchMergeRequest(client, mergeRequestIdentifier);
			if (platformMergeRequest.isEmpty()) {
				mergeRequestIndex.removeMergeRequest(mergeRequestIdentifier);
				continue;
			}
			MergeRequest mergeRequest = toMergeRequest(mergeRequestIdentifier, platformMergeRequest.get());
			mergeRequestIndex.updateMergeRequest(mergeRequest);
			updateDelta(storageSystem, mergeRequest);
		}
	}

	/**
	 * Returns the merge requests to update: the one of the job parameter. Platforms whose web hooks schedule the
	 * update of several merge requests under one parameter list these from the platform.
	 */
	protected List<MergeRequestIdentifier> listMergeRequests(C client, MergeRequestIdentifier identifier,
			@Nullable String extraParameter) throws Exception {
		return List.of(identifier);
	}

	/**
	 * Stores the findings delta of the merge request between the newest analyzed commits of its source and target
	 * branch, if both are analyzed and have a common ancestor.
	 */
	private static void updateDelta(ProjectStorageSystem storageSystem, MergeRequest mergeRequest) throws Exception {
		CommitDescriptorIndex commitIndex = storageSystem.openProjectIndex(CommitDescriptorIndex.class, null);
		Optional<? extends CommitDescriptor> source = commitIndex.getLatestCommitForBranch(mergeRequest.getSourceBranch());
		Optional<? extends CommitDescriptor> target = commitIndex.getLatestCommitForBranch(mergeRequest.getTargetBranch());
		if (source.isEmpty() || target.isEmpty()) {
			LOGGER.info("The branches of merge request " + mergeRequest.getIdentifier() + " are not analyzed yet.");
			return;
		}
		CommitDescriptor sourceCommit = new CommitDescriptor(source.get());
		CommitDescriptor targetCommit = new CommitDescriptor(target.get());
		Optional<MergeBaseInfo> mergeBase = MergeBaseResolver.computeMergeBaseInfo(sourceCommit, targetCommit,
				commitIndex, MergeAncestorExplorer.getMergeAncestorExplorerWithAcceptAllFilters());
		if (mergeBase.isEmpty()) {
			LOGGER.info("The branches of merge request " + mergeRequest.getIdentifier() + " have no common commit.");
			return;
		}
		storageSystem.openProjectIndex(MergeRequestDeltaIndex.class, null).setDelta(mergeRequest.getIdentifier(),
				new MergeRequestDeltaIndex.MergeRequestDelta(sourceCommit, targetCommit,
						MergeRequestFindingChurnCalculator.getFindingDeltaForMerge(sourceCommit, targetCommit,
								new BasicFindingsFilterSettings(), new FindingsCalculationInfo(storageSystem),
								mergeBase.get())));
	}

	/** Creates the client for the platform's repository of the merge request; the extra job parameter may be null. */
	protected abstract C createClient(MergeRequestIdentifier identifier, @Nullable String extraParameter)
			throws Exception;

	/** Fetches the merge request from the platform; empty if it no longer exists. */
	protected abstract Optional<P> fetchMergeRequest(C client, MergeRequestIdentifier identifier) throws Exception;

	/** Converts the platform's merge request. */
	protected abstract MergeRequest toMergeRequest(MergeRequestIdentifier identifier, P platformMergeRequest);
}
