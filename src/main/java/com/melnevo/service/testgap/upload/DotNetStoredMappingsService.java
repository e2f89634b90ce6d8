/*
 * Exports all stored .NET method mappings for one program version as a downloadable CSV, mainly
 * for debugging. The version is first resolved to a commit through the version index. The method
 * mapping index is then opened at that commit, and createCsv writes one row per stored entry,
 * splitting each key into assembly and method token.
 */
package com.melnevo.service.testgap.upload;

import com.melnevo.index.testgap.dotnet.DotNetMethodMappingIndex;
import com.melnevo.index.testgap.dotnet.DotNetVersionIndex;
import com.melnevo.service.upload.base.ExternalUploadServiceUtils;

import eu.galriro.solmerio.engine.testgap.melnevo.SourceLocation;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.io.StringWriter;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.util.MoreMediaTypes;
import org.solmerio.engine.service.api.util.ResponseUtils;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.supercsv.io.CsvListWriter;
import org.supercsv.prefs.CsvPreference;

@Path("api/projects/{project}/mappings/dot-net-stored-mappings")
public class DotNetStoredMappingsService extends ApiBase {

	@GET
	@Operation(summary = "Get stored mappings", description = "Returns stored dot net method mappings "
			+ "(assembly method id to path and method region) as a CSV file.", tags = {"External Analysis", "Debugging"}, responses = {
			@ApiResponse(responseCode = "400", description = "Missing value for parameter version."),
			@ApiResponse(responseCode = "400", description = "The provided program version is not known to Melnevo.")
	})
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	@Produces("text/csv")
	public Response getStoredMappings(@Parameter(description = "The parameter that contains the program version to " +
			"which the uploaded coverage belongs.", required = true) @QueryParam("version") String version)
			throws StorageException, BadRequestException {
		// Resolves the version name to a commit. The documented 400 responses for a missing or
		// unknown version come from this lookup helper, not from this method.
		DotNetVersionIndex versionIndex = openProjectIndex(DotNetVersionIndex.class, null);
		CommitDescriptor commitForVersion = ExternalUploadServiceUtils.getCommitDescriptorFromVersionIndex(versionIndex, version);
		// The access option derived from the version's commit makes the export show the mappings
		// as stored for that version.
		DotNetMethodMappingIndex mappingIndex = openProjectIndex(DotNetMethodMappingIndex.class,
				ExternalUploadServiceUtils.getAccessOptionForDefaultBranch(commitForVersion));
		// The whole CSV is built in memory as a String before the response is created.
		return ResponseUtils.getFileDownloadResponse(createCsv(mappingIndex), MoreMediaTypes.TEXT_CSV_TYPE,
				"dotnet-debug-info-mappings.csv");
	}

	/** Creates a CSV of all stored method mappings. */
	private static String createCsv(DotNetMethodMappingIndex mappingIndex) throws StorageException {
		PairList<String, SourceLocation> mappings = mappingIndex.getAllEntries();

		try (StringWriter stringWriter = new StringWriter()) {
			// EXCEL_NORTH_EUROPE_PREFERENCE uses a semicolon as the field delimiter, so columns
			// split as expected in spreadsheet tools with that locale convention.
			try (CsvListWriter csvListWriter = new CsvListWriter(stringWriter,
					CsvPreference.EXCEL_NORTH_EUROPE_PREFERENCE)) {
				csvListWriter.writeHeader("Assembly", "AssemblyMethodId", "MelnevoUniformPath",
						"MethodRegionStartInFile", "MethodRegionEndInFile");

				for (Pair<String, SourceLocation> currentMapping : mappings) {
					// Keys must contain "#!#". For example, "A#!#12" splits into "A" and "12". A
					// key without the separator gives a one-element array, and index 1 then throws
					// ArrayIndexOutOfBoundsException. Any text after a second separator is
					// dropped.
					String[] assemblyAndMethodToken = currentMapping.getFirst().split("#!#");
					SourceLocation methodSourceLocation = currentMapping.getSecond();

					csvListWriter.write(assemblyAndMethodToken[0], assemblyAndMethodToken[1],
							methodSourceLocation.getUniformPath(), methodSourceLocation.getRegion().getStart(),
							methodSourceLocation.getRegion().getEnd());
				}
			}

			// The read happens after the inner try has closed the CSV writer, so its buffered
			// output has been flushed into the StringWriter.
			return stringWriter.toString();

		} catch (IOException e) {
			// Write or close failures become a 500 response rather than a checked IOException.
			throw new InternalServerErrorException("Unable to create CSV", e);
		}
	}

}
