/*
 * Serves a GET endpoint that compares two Simulink subsystems, each given by a model path and an
 * element location, and reports which of their blocks belong to clone fragments found on both
 * sides. It builds one raw key per side and fetches the fragments for both keys from the clone
 * fragment index at the requested commit. It then intersects the two sides' fragment hashes and
 * maps the matching fragments back to block IDs prefixed with each side's location. The result is
 * sent as a small DTO with leftIds and rightIds lists, which is also exported to TypeScript.
 */
package com.melnevo.service.resource.simulink;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.simulink.clones.SimulinkCloneFragment;
import com.melnevo.index.simulink.clones.SimulinkCloneFragmentIndex;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.digest.MD5Digest;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Service for determining identical Simulink subsystems in the same or across
 * different models.
 */
@Path("api/projects/{project}/simulink/comparison")
public class SimulinkModelComparisonService extends ApiBase {

	/** API to determine comparison results. */
	@GET
	@Operation(summary = "Get comparison info", description = "Returns the comparison information for two Simulink subsystems.", tags = {
			"Simulink" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public SimulinkModelComparisonResult getSimulinkModelComparisonResult(
			@QueryParam("t") @Parameter(description = "This parameter can be used to pass a timestamp giving the "
					+ "time (in milliseconds since 1970) for which the data should be provided. This "
					+ "can optionally be prefixed by the name of the branch, followed by a colon.") UnresolvedCommitDescriptor commit,
			@Parameter(description = "Uniform path of the left model in the comparison", required = true, allowEmptyValue = true) @QueryParam("left-path") UniformPath leftUniformPath,
			@Parameter(description = "Uniform path of the right model in the comparison", required = true, allowEmptyValue = true) @QueryParam("right-path") UniformPath rightUniformPath,
			@Parameter(description = "Location (ID) of the left subsystem element in the comparison", required = true, allowEmptyValue = true) @QueryParam("left-location") String leftLocation,
			@Parameter(description = "Location (ID) of the right subsystem element in the comparison", required = true, allowEmptyValue = true) @QueryParam("right-location") String rightLocation)
			throws StorageException {
		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);

		SimulinkCloneFragmentIndex fragmentIndex = openProjectIndex(SimulinkCloneFragmentIndex.class,
				historyAccessOption);

		// The left key goes first and the right key second, and the positional reads of the
		// returned lists below depend on this order.
		List<String> rawKeys = Arrays.asList(
				SimulinkCloneFragment.buildRawKey(leftUniformPath.toString(), leftLocation),
				SimulinkCloneFragment.buildRawKey(rightUniformPath.toString(), rightLocation));

		// One fragment list comes back per key, in the same order as the keys.
		List<List<SimulinkCloneFragment>> fragmentLists = fragmentIndex.getFragmentsForRawKeys(rawKeys);

		List<SimulinkCloneFragment> leftFragments = fragmentLists.get(0);
		List<SimulinkCloneFragment> rightFragments = fragmentLists.get(1);

		List<MD5Digest> leftHashes = CollectionUtils.map(leftFragments, SimulinkCloneFragment::getHash);
		List<MD5Digest> rightHashes = CollectionUtils.map(rightFragments, SimulinkCloneFragment::getHash);

		// A hash present on both sides marks a fragment that is identical in the two subsystems;
		// if either side has no fragments, no hash is common and both ID lists come out empty.
		Set<MD5Digest> commonHashes = CollectionUtils.intersectionSet(leftHashes, rightHashes);

		// Each side is filtered with the same common set, so a side lists only its own blocks,
		// prefixed with its own location.
		List<String> leftElementIds = getIdsOfCommonFragments(leftFragments, leftLocation, commonHashes);
		List<String> rightElementIds = getIdsOfCommonFragments(rightFragments, rightLocation, commonHashes);

		return new SimulinkModelComparisonResult(leftElementIds, rightElementIds);
	}

	/**
	 * Keeps the fragments whose hash is in the common set, gathers their block names, drops names
	 * repeated across fragments and prefixes each with the location. For example, location "m/Sub"
	 * and block "Gain" give "m/Sub/Gain". The output order follows the fragment list and then each
	 * fragment's block names, keeping the first occurrence of a repeated name.
	 */
	private static List<String> getIdsOfCommonFragments(List<SimulinkCloneFragment> fragments, String location,
			Set<MD5Digest> commonHashes) {
		return fragments.stream().filter(fragment -> commonHashes.contains(fragment.getHash()))
				.flatMap(fragment -> fragment.getBlockNames().stream())
				.distinct()
				.map(name -> location + "/" + name)
				.collect(Collectors.toList());
	}

	/** DTO for Simulink model comparison result. */
	@ExportToTypeScript
	static class SimulinkModelComparisonResult {

		/**
		 * The two constants are shared by the field annotations and the constructor parameters, so
		 * serialization and deserialization use the same JSON names.
		 */
		private final static String LEFT_IDS_PROPERTY = "leftIds";

		private final static String RIGHT_IDS_PROPERTY = "rightIds";

		@JsonProperty(LEFT_IDS_PROPERTY)
		final List<String> leftIds;

		@JsonProperty(RIGHT_IDS_PROPERTY)
		final List<String> rightIds;

		/**
		 * Jackson builds the DTO through this constructor by matching the JSON properties leftIds
		 * and rightIds to its parameters; the lists are stored as passed in.
		 */
		@JsonCreator
		public SimulinkModelComparisonResult(@JsonProperty(LEFT_IDS_PROPERTY) List<String> leftElementIds,
				@JsonProperty(RIGHT_IDS_PROPERTY) List<String> rightElementIds) {
			this.leftIds = leftElementIds;
			this.rightIds = rightElementIds;
		}

	}

}
