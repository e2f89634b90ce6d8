/*
 * Receives .NET ephemeral profiler reports as multipart uploads, keeps only the methods executed
 * in non-system assemblies, and turns them into external analysis import infos. The endpoint
 * builds version-based options and hands them, with the raw report parts, to the base class's
 * processVersionBased. parseReport, getUploadCommit, doMappingAndCreateImportInfos and
 * openExternalResultRawStore are the hooks this class overrides. They parse each report into
 * profiler features, resolve the program version to a commit through the version index, and map
 * the features to source locations through the method mapping index. The mapped locations are then
 * grouped into one import info per uniform path.
 */
package com.melnevo.service.testgap.upload;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.index.testgap.dotnet.DotNetMethodMappingIndex;
import com.melnevo.index.testgap.dotnet.DotNetVersionIndex;
import com.melnevo.service.upload.base.ExternalUploadServiceUtils;

import eu.galriro.solmerio.engine.testgap.analysis.feature.dotnet.ProfilerIdFeature;
import eu.galriro.solmerio.engine.testgap.scope.traces.dotnet.DotNetTraceUtils;
import eu.galriro.solmerio.engine.testgap.melnevo.SourceLocation;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.util.BodyPartWrapper;
import org.solmerio.engine.service.api.versioning.PublicApi;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataParam;

/**
 * Accepts a list of files from the .NET profiler and creates {@link ExternalAnalysisImportInfos}
 */
@Path("api/projects/{project}/external-analysis/dotnet-ephemeral-trace")
public class DotNetEphemeralTraceUploadService
		extends SourceLocationBasedUploadServiceBase<ProfilerIdFeature, VersionBasedExternalUploadServiceQueryOptions> {

	/**
	 * Assembly names that shouldAnalyzeAssembly rejects: the exact names "System" and "mscorlib",
	 * plus any name starting with "System.". The dot in the prefix keeps names such as
	 * "SystemTools" in the analysis.
	 */
	private static final String SYSTEM_ASSEMBLY_NAME = "System";
	private static final String SYSTEM_ASSEMBLY_PREFIX = "System.";
	private static final String MSCORLIB_ASSEMBLY_NAME = "mscorlib";

	/**
	 * Both documented 400 responses come from shared base-class processing, not from code in this
	 * method. The version is required because getUploadCommit looks it up in the version index.
	 */
	@POST
	@PublicApi(since = EMelnevoVersion.VERSION_5_9_0)
	@Operation(summary = "Upload .NET ephemeral profiler coverage", description = "Imports coverage information from the .NET ephemeral profiler (profiles only on the " +
			"method level).", tags = "External Analysis", responses = {
			@ApiResponse(responseCode = "400", description = "The provided program version is not known to Melnevo."),
			@ApiResponse(responseCode = "400", description = "No reports provided via the report multi-part form data parameter"),
	})
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	public void uploadDotNetEphemeralTrace(
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit,
			@Parameter(description = "The parameter that contains the program version to which the uploaded coverage belongs.", required = true) @QueryParam("version") String version,
			@Parameter(description = "The name of the logical partition to store the results into. All existing data in this partition will be invalidated. A partition typically corresponds " +
					"to one analysis run, i.e. if there are two independent builds/runs, they must use different partitions." +
					"The partition parameter is only required with an auto-create session.", required = true) @QueryParam("partition") String partition,
			@Parameter(description = "A message that describes the external analysis, similar to a commit message.") @DefaultValue("External analysis data upload") @QueryParam("message") String message,
			@Parameter(required = true, array = @ArraySchema(schema = @Schema(type = "string", format = "binary"))) @FormDataParam("report") List<FormDataBodyPart> reports) throws StorageException, IOException {
		// The commit query parameter is passed through here as well, although getUploadCommit
		// derives the upload commit from the version alone.
		VersionBasedExternalUploadServiceQueryOptions parameters = createParameters(version, message, partition, commit);

		processVersionBased(parameters, reports);
	}

	@Override
	protected ExternalAnalysisImportInfos doMappingAndCreateImportInfos(HistoryAccessOption historyAccessOption,
																		Set<ProfilerIdFeature> features,
																		VersionBasedExternalUploadServiceQueryOptions parameters) throws StorageException {
		// The mapping index is opened with the history access option passed in, so it is read as
		// of that point in history.
		DotNetMethodMappingIndex mappingIndex = openProjectIndex(DotNetMethodMappingIndex.class,
				historyAccessOption);
		// The feature set is copied into a list to fix its order, because createImportInfos pairs
		// features and locations by position.
		return createImportInfos(new ArrayList<>(features), mappingIndex, historyAccessOption.getTimestamp());
	}

	@Override
	protected CommitDescriptor getUploadCommit(VersionBasedExternalUploadServiceQueryOptions parameters) throws StorageException {
		// Program versions are kept in the version index, which maps each version name to a
		// commit. The lookup helper turns the version parameter into the commit the coverage is
		// stored under.
		DotNetVersionIndex versionIndex = openProjectIndex(DotNetVersionIndex.class, null);
		return ExternalUploadServiceUtils.getCommitDescriptorFromVersionIndex(versionIndex,
				parameters.getVersion());
	}

	private static ExternalAnalysisImportInfos createImportInfos(List<ProfilerIdFeature> features,
																 DotNetMethodMappingIndex mappingIndex,
																 long timestamp) throws StorageException {
		// The code assumes the result is aligned by index with the features, with null where a
		// feature has no mapping. The loop below relies on this: locations.get(i) must belong to
		// features.get(i).
		List<SourceLocation> locations = mappingIndex.getSourceLocations(features);
		// Counts unmapped features per assembly name. For example, two misses in assembly A and
		// one in B give A→2 and B→1.
		CounterSet<String> unmappedFeatures = new CounterSet<>();
		for (int i = 0; i < features.size(); i++) {
			if (locations.get(i) == null) {
				unmappedFeatures.inc(features.get(i).getAssemblyName());
			}
		}

		// The warning is logged only when at least one feature was unmapped. Unmapped features are
		// dropped from the result, not reported as errors.
		if (!unmappedFeatures.getKeys().isEmpty()) {
			StringWriter writer = new StringWriter();
			unmappedFeatures.printValueDistribution(new PrintWriter(writer), false);
			LOGGER.warn("Could not find methods in the following assemblies (ordered by number of misses):\n" + writer.toString());
		}

		// Null entries must be filtered out first, otherwise getUniformPath would be called on
		// null. For example, three mapped methods, two in one file and one in another, give two
		// map entries.
		Map<String, List<SourceLocation>> groupedLocations =
				locations.stream().filter(Objects::nonNull).collect(Collectors.groupingBy(SourceLocation::getUniformPath));

		// Each entry becomes one import info stamped with the history timestamp, so the number of
		// infos equals the number of distinct files.
		return new ExternalAnalysisImportInfos(CollectionUtils.map(groupedLocations.entrySet(),
				entry -> createImportInfo(timestamp, entry.getKey(), entry.getValue())));
	}

	/**
	 * Passed as the filter to the trace reader. Returns false for "System", "mscorlib" and
	 * "System.Core", and true for "MyApp". assemblyName must be non-null, or equals throws
	 * NullPointerException.
	 */
	private static boolean shouldAnalyzeAssembly(String assemblyName) {
		return !assemblyName.equals(MSCORLIB_ASSEMBLY_NAME) && !assemblyName.equals(SYSTEM_ASSEMBLY_NAME) && !assemblyName.startsWith(SYSTEM_ASSEMBLY_PREFIX);
	}

	@Override
	protected Set<ProfilerIdFeature> parseReport(BodyPartWrapper bodyPartWrapper) {
		// Each uploaded part is read with its file name. Methods from filtered-out assemblies
		// never become features, so they are never counted as unmapped.
		return DotNetTraceUtils.readExecutedMethods(bodyPartWrapper.getBodyPart(), bodyPartWrapper.getFileName(),
				DotNetEphemeralTraceUploadService::shouldAnalyzeAssembly);
	}

	@Override
	protected IStore openExternalResultRawStore() throws StorageException {
		// The raw store is the "dot-net-method-mappings" store that belongs to the method mapping
		// index.
		return openStoreInProject("dot-net-method-mappings", DotNetMethodMappingIndex.class);
	}

}
