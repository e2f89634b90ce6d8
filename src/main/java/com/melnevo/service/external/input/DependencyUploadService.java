/*
 * Accepts a JSON array of architecture dependencies for an external analysis session and stores
 * them in the session index. uploadDependencies hands the deserialized Dependency list to the
 * inherited process method as generic upload parts. The overridden processRequest turns those
 * parts into a single ExternalAnalysisImportInfos and merges it into the session through
 * insertAndMergeImportInfos. The conversion groups dependencies by their source string, so each
 * distinct source yields one import info that lists all of its targets with their line ranges.
 * Dependency and DependencyLocation are the Jackson-bound shapes of the request body.
 */
package com.melnevo.service.external.input;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.external.input.ExternalAnalysisImportSessionIndex;
import com.melnevo.index.external.input.ExternalAnalysisSessionInfo;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.ExternalDependencyInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.util.IExternalUploadRequestPart;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoDependencyInfo;
import org.eclipse.jetty.http.HttpMethod;

/**
 * REST endpoint for uploading architecture dependencies for external analysis.
 * <p>
 * Dependencies can be uploaded in multiple chunks that all belong to the same session.
 * </p>
 */
@Path("api/projects/{project}/external-analysis/session/{sessionId}/architecture-dependencies")
public class DependencyUploadService extends
		SessionBasedExternalAnalysisServiceBase<SessionBasedExternalAnalysisServiceQueryOptions> {

	/***
	 * Add dependencies to the session.
	 */
	@POST
	@Operation(summary = "Upload architecture dependencies", description = "Adds externally computed architecture dependencies to the session. " +
			"For performance reasons, it is recommended to batch calls to this service, i.e. not commit all files using single calls.", responses = {
			@ApiResponse(responseCode = "400", description = "Partition name not provided."),
			@ApiResponse(responseCode = "400", description = "Upload was rejected, because it refers to a timestamp too far back in time."),
			@ApiResponse(responseCode = "400", description = "Provided partition name is different from the one used to create the session."),
			@ApiResponse(responseCode = "400", description = "Provided upload message is different from the one used to create the session."),
			@ApiResponse(responseCode = "400", description = "Session has been committed or deleted."),
			@ApiResponse(responseCode = "404", description = "Revision provided in the query parameter could not be found."),
			@ApiResponse(responseCode = "404", description = "No session with provided id found.") },
			tags = { "Architecture", "External Analysis" })
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	public void uploadDependencies(
			@Parameter(description = "If session ID is provided, the results will be appended to the given session instead of creating a new session. " +
					"Use \"auto-create\" in place of session ID to create a new session, perform upload and commit session in one step.")
			@PathParam("sessionId") String sessionId,
			@BeanParam SessionBasedExternalAnalysisServiceQueryOptions parameters,
			@RequestBody(required = true) List<Dependency> dependencies)
			throws StorageException {
		// A List<Dependency> cannot be passed where a List<IExternalUploadRequestPart> is
		// expected, because Java generics are invariant, so the elements are copied into a new
		// list of the interface type.
		List<IExternalUploadRequestPart> uploadRequestParts = new ArrayList<>(dependencies);
		process(HttpMethod.POST, uploadRequestParts, parameters, sessionId);
	}

	@Override
	protected void processRequest(ExternalAnalysisSessionInfo session, ExternalAnalysisImportSessionIndex sessionIndex, List<IExternalUploadRequestPart> uploadRequestParts,
			SessionBasedExternalAnalysisServiceQueryOptions parameters)
			throws StorageException {
		// All parts of one request are folded into a single import infos object, which is why the
		// merge call receives a one-element list.
		ExternalAnalysisImportInfos infos = createExternalAnalysisImportInfos(uploadRequestParts);
		sessionIndex.insertAndMergeImportInfos(session, Collections.singletonList(infos));
	}

	/**
	 * Builds one import info per distinct source. Example: A->B, A->C and D->B give two entries,
	 * one for A holding dependencies to B and C and one for D holding a dependency to B. A
	 * repeated source/target pair is appended twice rather than merged, and the order of the
	 * result follows HashMap iteration, so it is unspecified.
	 */
	private static ExternalAnalysisImportInfos createExternalAnalysisImportInfos(List<IExternalUploadRequestPart> dependencies) {
		Map<String, ExternalAnalysisImportInfoDependencyInfo> importInfos = new HashMap<>();

		for (IExternalUploadRequestPart requestPart : dependencies) {
			// The cast requires every part to be a Dependency; the list built in
			// uploadDependencies holds only Dependency instances.
			Dependency dependency = (Dependency) requestPart;
			String source = dependency.source;
			List<TextRegionLocation> locations = new ArrayList<>();
			// Locations are optional in the JSON; when they are absent, the dependency is stored
			// with an empty location list.
			if (dependency.locations != null) {
				for (DependencyLocation location : dependency.locations) {
					// Each location reuses the dependency's source string and copies startLine and
					// endLine as given, with no range check; the two -1 arguments are the same for
					// every location.
					locations.add(new TextRegionLocation(source, -1, -1, location.startLine, location.endLine));
				}
			}
			// The first dependency seen for a source creates its entry with an empty, mutable
			// dependency list; later dependencies with the same source reuse that entry.
			ExternalAnalysisImportInfoDependencyInfo externalAnalysisImportInfo = importInfos.computeIfAbsent(
					source,
					k -> new ExternalAnalysisImportInfoDependencyInfo(source, new ExternalDependencyInfo(new ArrayList<>())));
			// Records one target, together with its locations, under the entry for the source.
			externalAnalysisImportInfo.getData().getDependencies().add(new ExternalDependencyInfo.Dependency(
					dependency.target, locations));
		}
		// The map values are copied into a list, so the map is not exposed through the returned
		// object.
		return new ExternalAnalysisImportInfos(new ArrayList<>(importInfos.values()));
	}

	/**
	 * One element of the uploaded JSON array: a source, a target and optional line locations. Its
	 * fields are final, and toString renders it as "source -> target".
	 */
	public static class Dependency implements IExternalUploadRequestPart {
		private static final String SOURCE_PROPERTY = "source";
		private static final String TARGET_PROPERTY = "target";
		private static final String LOCATIONS_PROPERTY = "locations";

		@JsonProperty(SOURCE_PROPERTY)
		private final String source;

		@JsonProperty(TARGET_PROPERTY)
		private final String target;

		@JsonProperty(LOCATIONS_PROPERTY)
		private final DependencyLocation[] locations;

		/**
		 * Jackson builds instances through this constructor and matches the three JSON properties
		 * by name; a property missing from the JSON arrives as null.
		 */
		@JsonCreator
		public Dependency(@JsonProperty(SOURCE_PROPERTY) String source, @JsonProperty(TARGET_PROPERTY) String target,
				@JsonProperty(LOCATIONS_PROPERTY) DependencyLocation[] locations) {
			this.source = source;
			this.target = target;
			this.locations = locations;
		}

		@Override
		public String toString() {
			return source + " -> " + target;
		}
	}

	public static class DependencyLocation {
		@JsonProperty("startLine")
		private int startLine;
		@JsonProperty("endLine")
		private int endLine;
	}
}
