package com.melnevo.index.merge_request;

import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Base class of the triggers that fetch one merge request from the platform hosting it (scheduled by the platform's
 * web hook) and store it in the {@link MergeRequestIndex}. The job parameter names the merge request (see
 * {@link #buildJobParameter(MergeRequestIdentifier, String)}).
 *
 * @param <P> the platform's representation of a merge request.
 * @param <C> the client with which the platform is queried.
 */
public abstract class MergeRequestUpdateTriggerBase<P, C> extends PrivilegedTriggerBase {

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

		MergeRequestIndex mergeRequestIndex = indexLayer
				.openNonCommitResolvingProjectStorageSystem(jobDescriptor.getInternalProjectId())
				.openProjectIndex(MergeRequestIndex.class, null);
		C client = createClient(extraParameter);
		Optional<P> platformMergeRequest = fetchMergeRequest(client, identifier);
		if (platformMergeRequest.isEmpty()) {
			mergeRequestIndex.removeMergeRequest(identifier);
		} else {
			mergeRequestIndex.updateMergeRequest(toMergeRequest(identifier, platformMergeRequest.get()));
		}
	}

	/** Creates the client for the platform; the extra job parameter is handed in (may be null). */
	protected abstract C createClient(@Nullable String extraParameter) throws Exception;

	/** Fetches the merge request from the platform; empty if it no longer exists. */
	protected abstract Optional<P> fetchMergeRequest(C client, MergeRequestIdentifier identifier) throws Exception;

	/** Converts the platform's merge request. */
	protected abstract MergeRequest toMergeRequest(MergeRequestIdentifier identifier, P platformMergeRequest);
}
