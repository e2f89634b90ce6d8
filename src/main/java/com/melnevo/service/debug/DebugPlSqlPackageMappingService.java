/*
 * Exports the PL/SQL package to file mapping stored in the project's hierarchical profiler mapping
 * index as a semicolon-separated table. It first checks that the project's analysis profile
 * enables the PL/SQL profiler tool and answers 400 if it does not. It then reads the index at the
 * point in history chosen by the optional "t" parameter and emits one sorted, duplicate-free line
 * per package and uniform path.
 */
package com.melnevo.service.debug;

import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.index.testgap.plsql.HProfMethodMappingIndex;

import eu.galriro.solmerio.engine.testgap.melnevo.SourceLocation;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;

import java.util.stream.Collectors;

import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Returns the mapping from PL/SQL packages to files on disk.
 */
@Path("api/projects/{project}/debug/plsql-mappings")
public class DebugPlSqlPackageMappingService extends ApiBase {

	/**
	 * Downloads the mapping from PL/SQL packages to files on disk.
	 */
	@GET
	@Operation(summary = "Download PL/SQL package mappings", description =
			"Downloads mappings mappings from PL/SQL packages to files. In order for the data to be "
					+ "available, the " +
					"PL/SQL Hierarchical Profiler must be enabled in the analysis profile.", tags = { "Debugging" },
			responses = { @ApiResponse(responseCode = "400",
					description = "Download failed. PL/SQL Hierarchical " +
							"Profiler analysis is not enabled." ) })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Produces("text/csv")
	public String downloadPlSqlPackageMappings(
			@QueryParam("t") @Parameter(description =
					"This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) "
							+ "for which the data should be provided. This can optionally be prefixed by the name of "
							+ "the branch, " +
							"followed by a colon.") UnresolvedCommitDescriptor unresolvedCommitDescriptor)
			throws StorageException {
		// Runs first, so a project without the profiler tool gets the documented 400 and its
		// mapping index is never opened.
		checkIfHProfIsEnabled();
		// The "t" parameter is turned into the history option for the read, so the mapping
		// reflects that branch and timestamp.
		HProfMethodMappingIndex mappingIndex = openProjectIndex(HProfMethodMappingIndex.class,
				determineHistoryOption(unresolvedCommitDescriptor));
		PairList<String, SourceLocation> mappings = mappingIndex.getAllEntries();
		// Each pair's first element is cut with removeLastPart at '.' before being paired with the
		// uniform path. Sorting and then distinct leaves each package and path line exactly once,
		// in lexical order. The lines are joined without a trailing separator, so an empty index
		// yields only the header and one line separator.
		return "Package;Uniform Path" + StringUtils.LINE_SEPARATOR + mappings.stream()
				.map(pair -> StringUtils.removeLastPart(pair.getFirst(),
						'.') + ";" + pair.getSecond().getUniformPath())
				.sorted()
				.distinct()
				.collect(Collectors.joining(StringUtils.LINE_SEPARATOR));
	}

	/**
	 * Reads the analysis profile embedded in the project storage and throws a 400 naming the tool
	 * and the project's public ID when PLSQL_HPROF is not among its tools.
	 */
	private void checkIfHProfIsEnabled() throws StorageException {
		AnalysisProfile analysisProfile = AnalysisProfileUtils.getEmbeddedAnalysisProfile(getProjectStorageSystem());
		if (!analysisProfile.getTools().contains(EAnalysisTool.PLSQL_HPROF)) {
			throw new BadRequestException(
					"Download failed. " + EAnalysisTool.PLSQL_HPROF.getReadableName()
							+ " analysis is not enabled in the analysis configuration for project: "
							+ serviceInfo.getPrimaryPublicId() + ".");
		}
	}
}
