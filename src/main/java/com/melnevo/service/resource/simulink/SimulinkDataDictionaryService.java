/*
 * Serves a GET endpoint that lists the entries of a Simulink data dictionary at a project path,
 * read from the dictionary index at the commit the request selects. The handler works out the
 * history option, opens the index for it, turns each entry into a (type, name) pair and sorts the
 * pairs by name before returning them. The response is cached under an etag built from the
 * analysis state, the request and the opaque libraries option.
 */
package com.melnevo.service.resource.simulink;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.Comparator;

import org.solmerio.engine.index.resource.SimulinkDataDictionaryIndex;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.cache.Cache;
import org.solmerio.engine.service.api.cache.RequestContributor;
import org.solmerio.engine.service.api.cache.etag.contributor.AnalysisStateContributor;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.collections.ImmutablePair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.simulink.builder.ISimulinkDataDictionaryEntry;
import org.solmerio.lib.simulink.builder.SimulinkDataDictionary;

/**
 * Service for returning the contents of data dictionary files (sldd).
 */
@Path("api/projects/{project}/simulink/dictionary/{uniformPath: .*}")
public class SimulinkDataDictionaryService extends ApiBase {

	/** API to fetch the data for a given file view. */
	@GET
	@Operation(summary = "Get simulink data dictionary entries", description = "Returns the content for the specified view in a simulink data dictionary (.sldd). ", tags = {
			"Simulink" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Cache(maxAge = 1, eTagContributors = { AnalysisStateContributor.class, RequestContributor.class,
			SimulinkOpaqueLibrariesOptionContributor.class })
	public PairList<String, String> getSimulinkDataDictionaryEntries(
			@PathParam("uniformPath") String uniformPath,
			@QueryParam("t") @Parameter(description = "This parameter can be used to pass a timestamp giving the "
					+ "time (in milliseconds since 1970) for which the data should be provided. This "
					+ "can optionally be prefixed by the name of the branch, followed by a colon.") UnresolvedCommitDescriptor commit)
			throws StorageException {
		// The history option fixes the point in history the index is read at, so it has to exist
		// before the index is opened on the next line.
		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);

		SimulinkDataDictionaryIndex index = openProjectIndex(SimulinkDataDictionaryIndex.class, historyAccessOption);

		PairList<String, String> result = new PairList<>();

		SimulinkDataDictionary dictionary = index.getDataDictionaryByUniformPath(uniformPath);
		// Each entry becomes one pair with the entry type first and the name second, which is the
		// layout the sort below relies on.
		for (ISimulinkDataDictionaryEntry entry : dictionary.getEntries()) {
			result.add(entry.getEntryType(), entry.getName());
		}

		// Sorting on the second element orders by name, not by type; for example (Signal, b) and
		// (Parameter, a) come out as (Parameter, a), (Signal, b).
		result.sort(Comparator.comparing(ImmutablePair::getSecond));

		return result;
	}

}
