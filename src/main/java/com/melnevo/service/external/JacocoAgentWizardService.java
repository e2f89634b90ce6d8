package com.melnevo.service.external;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.melnevo.core.options.BaseUrlOption;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.util.ResponseUtils;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** API that serves the JaCoCo Agent Wizard in the UI. */
@Path("api/projects/{project}/jacoco-wizard")
public class JacocoAgentWizardService extends ExternalUploadWizardService {

	/**
	 * This GET method is called to receive all the information needed to render the
	 * wizard in the UI
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Input for the JaCoCo Agent wizard.", description = "Returns the input needed to render the JaCoCO Agent wizard in the UI.")
	public JacocoAgentWizardInput getWizardInput(@PathParam("project") PublicProjectId projectId)
			throws StorageException {
		return new JacocoAgentWizardInput(guessIncludedPackages(), getUsersWithUploadPermission(projectId),
				BaseUrlOption.getBaseUrl(getGlobalStorageSystem()) != null);
	}

	/** Guesses the packages to include in the JaCoCo agent configuration */
	private List<String> guessIncludedPackages() throws StorageException {
		TypeIndex typeIndex = openProjectIndex(TypeIndex.class, HistoryAccessOption.readHead(getDefaultBranchName()));
		Set<String> typeNames = typeIndex.getAllTypeNames();
		Set<Package> packages = CollectionUtils.mapToSet(typeNames, Package::new);

		return calculateIncludedPackages(packages);
	}

	/** Request class with the parameters from this endpoint that we want to track */
	private static class ConfigFileRequest {

		@Parameter(required = true, description = "All packages that should be profiled (subpackages will be profiled as well)")
		@QueryParam("include")
		private List<String> includedPackages;
		@Parameter(required = true, description = "The project ID to which the recorded coverage should be uploaded")
		@PathParam("project")
		private PublicProjectId projectId;
		@Parameter(required = true, description = "The Melnevo user which should be used to perform the upload")
		@QueryParam("user")
		private String userName;
		@Parameter(required = true, description = "The partition in which to store the uploaded coverage in Melnevo")
		@QueryParam("partition")
		private String partition;
	}

	/** Creates the jacoco agent configuration file for the given user inputs. */
	@GET
	@Path("jacocoagent.properties")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Download JaCoCo Agent configuration.", description = "Allows the user to download the config file the JaCoCo Agent wizard UI created.")
	public Response downloadConfigFile(@BeanParam ConfigFileRequest request) throws StorageException {
		String baseUrl = BaseUrlOption.getBaseUrl(getGlobalStorageSystem());

		if (baseUrl == null) {
			throw new BadRequestException("No base URL configured in the Melnevo admin settings");
		}

		String accessKey = getOrCreateAccessKey(request.userName);
		String fileContent = createConfigFileContent(baseUrl, request.userName, accessKey,
				resolveProjectId(request.projectId), request.partition, request.includedPackages);
		return ResponseUtils.getFileDownloadResponse(fileContent, MediaType.TEXT_PLAIN_TYPE, "jacocoagent.properties");
	}

	/** Creates the contents of the JaCoCo agent configuration file for given user inputs. */
	private static String createConfigFileContent(String url, String userName, String accessToken,
			PublicProjectId project, String partition, List<String> includedPackages) {
		String includePatterns = includedPackages.stream().map(aPackage -> "*" + aPackage + ".*")
				.collect(Collectors.joining(";"));

		StringBuilder builder = new StringBuilder();
		builder.append("includes=").append(includePatterns).append("\n");
		builder.append("melnevo-server-url=").append(url).append("\n");
		builder.append("melnevo-project=").append(project).append("\n");
		builder.append("melnevo-user=").append(userName).append("\n");
		builder.append("melnevo-access-token=").append(accessToken).append("\n");
		builder.append("melnevo-partition=").append(partition).append("\n");
		return builder.toString();
	}

	/**
	 * Calculates a list of packagenames to include in the JaCoCo profiling. Tries to
	 * include as specific packages as possible but will avoid including too
	 * many/specific ones.
	 */
	@VisibleForTesting
	static List<String> calculateIncludedPackages(Set<Package> packages) {
		List<Package> filteredPackages = CollectionUtils.filter(packages, aPackage -> !aPackage.isDefaultPackage());
		if (filteredPackages.isEmpty()) {
			return Collections.emptyList();
		}

		// packages for which a matching type is located in this top-level package will
		// be included (note that all types that match this prefix will be included
		// regardless of how precise the prefix is)
		Map<String, List<Package>> packagesByToplevelPrefix = filteredPackages.stream()
				.collect(Collectors.groupingBy(aPackage -> aPackage.getPrefix(1)));

		List<String> result = new ArrayList<>();
		for (List<Package> toplevelGroupedPackages : packagesByToplevelPrefix.values()) {
			result.addAll(calculateIncludedPackagesForToplevelPackage(toplevelGroupedPackages));
		}
		return result;
	}

	private static Set<String> calculateIncludedPackagesForToplevelPackage(List<Package> packages) {
		int minPrefixLength = packages.stream().mapToInt(Package::length).min().orElse(0);

		Set<String> prefixes = getPrefixes(packages, 2);

		for (int prefixLength = 3; prefixLength <= minPrefixLength; prefixLength++) {
			Set<String> nextPrefixes = getPrefixes(packages, prefixLength);
			if (nextPrefixes.size() > 1) {
				// stop before the prefixes diverge into several packages
				return prefixes;
			}

			prefixes = nextPrefixes;
		}

		return prefixes;
	}

	private static Set<String> getPrefixes(List<Package> packages, int prefixLength) {
		return CollectionUtils.mapToSet(packages, aPackage -> aPackage.getPrefix(prefixLength));
	}

	/** Models a package as a list of strings (one per part). */
	@VisibleForTesting
	static class Package implements Comparable<Package> {

		/** Models the package prefix. */
		private final List<String> parts;

		/** Parses a package prefix from the type name. */
		@VisibleForTesting
		Package(String typeName) {
			if (!typeName.contains(".")) {
				// default package
				parts = Collections.emptyList();
				return;
			}

			String[] packages = typeName.split("[.]");
			parts = Arrays.asList(packages).subList(0, packages.length - 1);
		}

		private boolean isDefaultPackage() {
			return parts.isEmpty();
		}

		/** Gets a prefix of the given length for this package. */
		private String getPrefix(int length) {
			int safeLength = Math.min(parts.size(), length);
			return Joiner.on(".").join(parts.subList(0, safeLength));
		}

		/** Returns the length of this package prefix in parts. */
		private int length() {
			return parts.size();
		}

		@Override
		public boolean equals(Object other) {
			if (this == other) {
				return true;
			}
			if (other == null || getClass() != other.getClass()) {
				return false;
			}
			Package aPackage = (Package) other;
			return Objects.equals(parts, aPackage.parts);
		}

		@Override
		public int hashCode() {
			return Objects.hash(parts);
		}

		@Override
		public String toString() {
			return Joiner.on(".").join(parts);
		}

		@Override
		public int compareTo(Package other) {
			return this.toString().compareTo(other.toString());
		}
	}

}
