/*
 * Answers GET requests for the license entries of a project, optionally narrowed to a sub-path and
 * read at a given commit. getLicenses defaults the path to the code root, drops entries whose
 * comment contains any of the customer-supplied license strings, and sorts the rest by the
 * elements' natural ordering. getLicenseInfoElements picks between a direct lookup in the license
 * index for ordinary paths and, for architecture paths, a lookup of the source paths mapped to
 * that architecture component.
 */
package com.melnevo.service.audit;

import com.melnevo.index.audit.analysis.copyrightlicense.CopyrightLicenseIndex;
import com.melnevo.index.audit.analysis.copyrightlicense.LicenseInfoElement;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.resource.metrics.architecture.MetricsToArchitectureMetricsMappingIndex;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Service to retrieve all licenses
 */
@Path("api/projects/{project}/licenses")
public class LicenseService extends ApiBase {

	/** Parameter constant for <code>customerLicenses</code> */
	public static final String CUSTOMER_LICENSE = "customer-license";
	/**
	 * Also used by LicenseTreeMapService to describe its own customer-license query parameter.
	 */
	public static final String CUSTOMER_LICENSE_DESCRIPTION = "The list of customer licenses that should be "
			+ "compared against. Comparison is case sensitive. Licenses are separated by commas.";
	private static final String UNIFORM_PATH_DESCRIPTION = "If given filters the results to this sub-path (including nested resources)";

	/**
	 * Service to retrieve all licenses sorted by criticality.
	 *
	 * @param uniformPath
	 *            The uniform path of the project to be checked
	 * @param commit
	 *            Optional commit to open the index for
	 */

	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get licenses", description = "Service to retrieve all licenses sorted by criticality",
			tags = "License")
	public List<LicenseInfoElement> getLicenses(
			@Parameter(description = CUSTOMER_LICENSE_DESCRIPTION) @QueryParam(CUSTOMER_LICENSE)
			List<String> customerLicensesList,
			@Parameter(description = UNIFORM_PATH_DESCRIPTION) @QueryParam("uniform-path")
			UniformPath uniformPath,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) "
					+ "for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t")
			UnresolvedCommitDescriptor commit) throws StorageException {

		// A missing uniform-path parameter means the whole code tree.
		if (uniformPath == null) {
			uniformPath = UniformPath.codeRoot();
		}

		// Copying into a set collapses duplicate licenses, and an empty entry, as from a blank
		// parameter value, is removed before matching.
		Set<String> customerLicenses = new HashSet<>(customerLicensesList);
		customerLicenses.remove("");

		// Example: with customer licenses {"MIT"}, an element whose comment is "Licensed under
		// MIT" is excluded, while one whose comment mentions only "GPL" is kept and sorted into
		// the result.
		return getLicenseInfoElements(uniformPath, commit).stream()
				.filter(licenseInfoElement -> !StringUtils.containsOneOf(licenseInfoElement.getComment(), customerLicenses))
				.sorted().collect(Collectors.toList());
	}

	private List<LicenseInfoElement> getLicenseInfoElements(UniformPath uniformPath,
															UnresolvedCommitDescriptor commit) throws StorageException {
		// The commit decides the history state at which both indexes below are opened, so license
		// data and the architecture mapping are read at the same point in time.
		HistoryAccessOption historyOption = determineHistoryOption(commit);
		CopyrightLicenseIndex index = openProjectIndex(CopyrightLicenseIndex.class, historyOption);

		// For non-architecture paths the entries found in the license index under the path string
		// are returned, keeping only their values.
		if (!uniformPath.isArchitecturePath()) {
			return index.getEntriesStartingWith(uniformPath.toString()).extractSecondList();
		}

		MetricsToArchitectureMetricsMappingIndex metricsMappingIndex = openProjectIndex(
				MetricsToArchitectureMetricsMappingIndex.class, historyOption);
		// An architecture path is first resolved, recursively, to the source paths mapped to it;
		// the keys of that mapping are the paths looked up in the license index.
		Set<String> sourcesInArchitecture = ArchitectureMetricsUtils
				.getRecursivePathMappings(metricsMappingIndex, uniformPath.toString())
				.keySet();
		// Null results are dropped, so sources without a license value do not appear in the list.
		return CollectionUtils.filter(index.getValues(new ArrayList<>(sourcesInArchitecture)), Objects::nonNull);
	}

}
