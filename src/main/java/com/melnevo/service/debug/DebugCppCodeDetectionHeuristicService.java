/*
 * A debug REST endpoint that reports which files of a project the C++ detection heuristic labels
 * as C++, or which it does not. The request opens the token element index at the point in history
 * given by the optional "t" parameter. It takes either every entry or only the entries the index
 * returns for the given paths. It then runs CppLanguageFeatureParser.isCpp on each entry's path
 * and preprocessed tokens. It returns the set of paths whose verdict matches the showCppCodeFiles
 * flag, which defaults to true.
 */
package com.melnevo.service.debug;

import eu.galriro.check.framework.util.CppLanguageFeatureParser;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.api.doc.EServiceType;
import org.solmerio.engine.service.api.doc.ServiceType;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/** Evaluates the C++ heuristic for all files of the given project. */
@Path("api/projects/{project}/debug/files-labeled-as-c-code")
@ServiceType(EServiceType.DEBUG)
public class DebugCppCodeDetectionHeuristicService extends ApiBase {

	/** Name of the parameter to control whether C++ or C files are NOT retrieved */
	public static final String SHOW_CPP_CODE_FILES_PARAMETER = "showCppCodeFiles";

	/** Name of the parameter to specify for which paths the heuristic should be tested */
	public static final String PATHS_PARAMETER = "paths";

	/** Retrieve all files that match (or not, depending on the given parameters) the C++ heuristic. */
	@GET
	@Operation(summary = "Retrieve files labeled as C++ code", description =
			"Retrieves all files which are labeled (or not, depending on the service parameter) as C++ code by the heuristic.", tags = {
			"Debugging"})
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public Set<String> retrieveFilesLabeledAsCCode(
			@QueryParam(SHOW_CPP_CODE_FILES_PARAMETER) @Parameter(description =
					"Indicates whether those files labeled as C++ code should be retrieved or the ones not")
			@DefaultValue("true") boolean showCppCodeFiles,
			@QueryParam("t") @Parameter(description =
					"This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which "
							+ "the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.")
			UnresolvedCommitDescriptor unresolvedCommitDescriptor,
			@QueryParam(PATHS_PARAMETER) @Parameter(description =
					"All paths which should be taken into account during the evaluation of the heuristic")
			List<String> paths) throws StorageException {
		// The "content" index holds the preprocessed tokens that the heuristic reads, and the
		// history option decides which commit state is evaluated.
		TokenElementIndex index =
				openProjectIndex(TokenElementIndex.class, "content", determineHistoryOption(unresolvedCommitDescriptor));
		// In JAX-RS an absent multi-valued query parameter yields an empty list, so a request
		// without paths evaluates the whole index.
		if (paths.isEmpty()) {
			return evaluateHeuristicForEntries(index.getAllEntries(), showCppCodeFiles);
		} else {
			// The paths list is handed to the index as given, and the index alone decides which
			// entries match it.
			return evaluateHeuristicForEntries(index.getEntriesStartingWith(paths), showCppCodeFiles);
		}
	}

	/** Applies the heuristic to the list of entries and returns all paths matching the parameter values. */
	private static Set<String> evaluateHeuristicForEntries(PairList<String, TokenElementInfo> entries,
														   boolean showCppCodeFiles) {
		// A HashSet drops repeated paths and does not keep the iteration order of the entries.
		HashSet<String> filePaths = new HashSet<>();
		Iterator<Pair<String, TokenElementInfo>> iterator = entries.iterator();
		while (iterator.hasNext()) {
			Pair<String, TokenElementInfo> entry = iterator.next();
			String path = entry.getFirst();
			// The heuristic gets both the file path and the already preprocessed tokens of the
			// entry.
			boolean isCpp = CppLanguageFeatureParser.isCpp(entry.getFirst(), entry.getSecond().getPreprocessedTokens());
			// The condition amounts to isCpp == showCppCodeFiles. For example, with
			// showCppCodeFiles=false, a file judged not C++ (isCpp=false) is added, while a file
			// judged C++ is skipped.
			if (isCpp && showCppCodeFiles || !isCpp && !showCppCodeFiles) {
				filePaths.add(path);
			}
		}
		// If no entry matches, or the index has no entries, an empty set is returned.
		return filePaths;
	}
}
