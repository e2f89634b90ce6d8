/*
 * Answers a GET request with an ADT link for an ABAP file. Paths not detected as ABAP, an unset
 * SAP system ID and empty file content each yield null, which is the documented 204 response. A
 * path without an element yields 404. Otherwise the element's token information, read at the
 * requested history point, goes to AdtUrlAnnotator, and the resulting URI string is the response
 * body. Responses are cached with ETags taken from the analysis state and the request.
 */
package com.melnevo.service.resource;

import com.melnevo.index.option.ProjectOptionIndex;
import com.melnevo.index.option.ProjectOptionRegistry;
import com.melnevo.index.sap.SAPSystemOption;

import eu.galriro.check.framework.scanner.ELanguage;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import org.solmerio.engine.abap.adt.AdtResourceUrl;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.cache.Cache;
import org.solmerio.engine.service.api.cache.RequestContributor;
import org.solmerio.engine.service.api.cache.etag.contributor.AnalysisStateContributor;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.resource.ResourceServiceUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Allows obtaining external links for all supported languages in a uniform manner. */
@Path("api/projects/{project}/external-link/{uniformPath}")
public class TokenElementAbapExternalLinkService extends ApiBase {

	/** Returns a link to the the file if supported for the language and configuration. */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get ABAP external link", description = "Allows obtaining an external link for a file, e.g. for opening it in an IDE. This only works for ABAP files imported from an SAP system.", tags = {
			"Source Code",
			"SAP" }, responses = { @ApiResponse(responseCode = "404", description = "The given uniform path does not exist"),
					@ApiResponse(responseCode = "204", description = "The file has no content or the SAP system ID is not set.") })
	@Cache(maxAge = 1, eTagContributors = { AnalysisStateContributor.class, RequestContributor.class })
	public String getExternalLink(
			@PathParam("uniformPath") UniformPath uniformPath,

			@QueryParam("t") @Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") UnresolvedCommitDescriptor commit

	) throws SolmeRioException {
		// The language is detected from the path string alone, so for other languages no project
		// option or index is opened at all.
		if (ELanguage.ABAP != ELanguage.fromPath(uniformPath.toString())) {
			return null;
		}
		// The commit parameter, which may be absent, is turned into a history option only for ABAP
		// files.
		return getLinkForAbap(uniformPath, determineHistoryOption(commit));
	}

	/** Returns a link to the the file if supported for the language and configuration. */
	private String getLinkForAbap(UniformPath uniformPath, HistoryAccessOption historyAccessOption)
			throws SolmeRioException {
		// The system ID is checked before the element is loaded, so a project without one never
		// touches the content index. getSAPSystemOption fails instead of returning null, so option
		// is dereferenced directly.
		SAPSystemOption option = getSAPSystemOption();
		String systemId = option.sapSystemId;
		// An unset or empty system ID is not treated as an error: the null becomes a 204 response.
		if (StringUtils.isEmpty(systemId)) {
			return null;
		}
		TokenElementInfo tokenElementInfo = getTokenElementInfo(uniformPath, historyAccessOption);
		// A missing element means the path is unknown at this history point and gives 404, whereas
		// an existing element with empty text gives 204 below.
		if (tokenElementInfo == null) {
			throw new NotFoundException("No content found for " + uniformPath);
		}
		String content = tokenElementInfo.getText();
		if (StringUtils.isEmpty(content)) {
			return null;
		}
		return getAdtResourceUrl(tokenElementInfo, systemId);
	}

	/**
	 * Builds the ADT resource URI for the element on the given SAP system. Failures surface as
	 * SolmeRioException.
	 */
	private static String getAdtResourceUrl(TokenElementInfo tokenElementInfo, String systemId) throws SolmeRioException {
		// Any failure while building the URL propagates as SolmeRioException to the caller of
		// getExternalLink.
		AdtResourceUrl url = AdtUrlAnnotator.getAdtResourceUrl(tokenElementInfo, systemId);
		return url.getUri().toString();
	}

	/**
	 * Reads the element's token information at the given history point, with the content index
	 * chosen for the already stripped path.
	 */
	private TokenElementInfo getTokenElementInfo(UniformPath uniformPath, HistoryAccessOption historyAccessOption)
			throws StorageException {
		// An architecture path stands for the file after its "-src-" segment, whose content is read.
		if (uniformPath.isArchitecturePath()) {
			uniformPath = ArchitectureMetricsUtils.removeArchitecturePathPrefix(uniformPath);
		}
		TokenElementIndex contentIndex = ResourceServiceUtils.openContentIndex(uniformPath, historyAccessOption,
				getProjectStorageSystem());

		return contentIndex.getValue(uniformPath);
	}

	/** Helper that gets the SAP System option. Fails if the option is not set or could not be loaded. */
	private SAPSystemOption getSAPSystemOption() throws StorageException, AssertionError {
		// The requested timestamp is not applied here, so the option comes from the project option
		// index independently of the commit parameter.
		ProjectOptionIndex projectOptionIndex = openProjectIndex(ProjectOptionIndex.class, null);
		SAPSystemOption option = ProjectOptionRegistry.getInstance().getOption(
				"<p>", "sap.system", null, SAPSystemOption.class, projectOptionIndex);
		// A missing option fails with an AssertionError rather than a 404 or 204 response.
		CCSMAssert.isNotNull(option);
		return option;
	}

}
