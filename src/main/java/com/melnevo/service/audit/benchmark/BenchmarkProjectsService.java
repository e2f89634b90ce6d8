package com.melnevo.service.audit.benchmark;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.index.configuration.AnalysisProfileUtils;

import eu.galriro.check.framework.scanner.ELanguage;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import org.apache.logging.log4j.LogManager;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.EComplexPermission;
import org.solmerio.engine.service.api.authorization.RequiresComplexPermission;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.FileExtensionFilter;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * REST endpoint listing projects whose embedded analysis profile qualifies as a benchmark profile.
 * Each entry is enriched with XML meta data from META_DATA_DIRECTORY when a file matches the
 * project id.
 */
@Path("api/benchmark-projects")
public class BenchmarkProjectsService extends ApiBase {

	/**
	 * Directory with meta data as .xml files. It can be set via the system
	 * property "com.melnevo.benchmark.meta-data-dir".
	 */
	private static final String META_DATA_DIRECTORY = System.getProperty("com.melnevo.benchmark.meta-data-dir",
			"projects");

	/**
	 * Regular expression matching non-alphanumeric characters. It is used to
	 * transform the names from the meta data to project ids.
	 */
	private static final String PROJECT_ID_REGEX = "[^a-zA-Z0-9]+";

	/**
	 * Description of a project with a benchmark analysis profile.
	 */
	@ExportToTypeScript
	private static class ProjectDescription {

		/** Project Id. */
		@JsonProperty("projectId")
		private final PublicProjectId projectId;

		/** Project name. */
		@JsonProperty("projectName")
		private final String projectName;

		/** Newest timestamp of the project. */
		@JsonProperty("timestamp")
		private final long timestamp;

		/** Melnevo version used for the analysis. */
		@JsonProperty("melnevoVersion")
		private final EMelnevoVersion melnevoVersion;

		/** Language of the analyzed project. */
		@JsonProperty("language")
		private final ELanguage language;

		/** Anonymized projects. */
		@JsonProperty("anonym")
		private final boolean anonym;

		/** The company's name. */
		@JsonProperty("company")
		private @Nullable String company;

		/** The project's version. */
		@JsonProperty("version")
		private String version;

		/** The newest version date to which this metadata relates. */
		@JsonProperty("date")
		private Date date;

		/** Specifies the industry the system belongs to. */
		@JsonProperty("domain")
		private String domain;

		/** True if the system is open-source. */
		@JsonProperty("isOpenSource")
		private boolean isOpenSource;

		/** True if the system is quality-controlled. */
		@JsonProperty("isQualityControlled")
		private boolean isQualityControlled;

		/** Constructor. */
		private ProjectDescription(PublicProjectId projectId, String projectName, long timestamp,
				EMelnevoVersion melnevoVersion, ELanguage language) {
			this.projectId = projectId;
			this.projectName = projectName;
			this.timestamp = timestamp;
			this.melnevoVersion = melnevoVersion;
			this.language = language;
			// The field is final and set only here, so this endpoint always reports projects as
			// not anonymized.
			this.anonym = false;
		}

		/** Adds the system description to the project description. */
		private void addMetaData(SystemDescription systemDescription) {
			// These fields are overwritten even when the description yields null, so a matched
			// file always replaces any earlier values.
			company = systemDescription.getCompany();
			version = systemDescription.getVersion();
			date = systemDescription.getDate();
			domain = systemDescription.getDomain();

			Map<String, String> tags = systemDescription.getTags();
			// A missing tag leaves the flag at its default false. Any value other than exactly
			// "yes" (case-sensitive) also gives false.
			if (tags.containsKey("open-source")) {
				isOpenSource = tags.get("open-source").equals("yes");
			}
			if (tags.containsKey("quality-controlled")) {
				isQualityControlled = tags.get("quality-controlled").equals("yes");
			}
		}
	}

	/** Returns the projects with benchmark analysis profiles. */
	@GET
	@Operation(summary = "Get benchmark projects", description = "Returns the projects with benchmark analysis profiles and external meta-data as a JSON file.")
	@RequiresComplexPermission(EComplexPermission.MAY_ACCESS_AUDIT_PERSPECTIVE)
	public List<ProjectDescription> getBenchmarkProjects() throws StorageException {
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class);
		List<ProjectDescription> projectDescriptions = new ArrayList<>();
		for (ProjectInfo projectInfo : projectIndex.getAllProjectInfos()) {
			Optional<ProjectDescription> projectDescription = getProjectDescription(projectInfo);
			// Projects without a qualifying profile are left out silently rather than reported.
			if (projectDescription.isEmpty()) {
				continue;
			}
			// Meta data is looked up only for qualifying projects. A missing directory therefore
			// fails the whole request only if at least one benchmark project exists.
			Optional<SystemDescription> metaData = getMetaDataFor(projectInfo.getPrimaryPublicId());
			metaData.ifPresent(projectDescription.get()::addMetaData);
			projectDescriptions.add(projectDescription.get());
		}
		return projectDescriptions;
	}

	/** Builds a project description from project info. */
	private Optional<ProjectDescription> getProjectDescription(ProjectInfo projectInfo) throws StorageException {
		ProjectStorageSystem projectStorageSystem = this.getIndexLayer()
				.openProjectStorageSystem(projectInfo.getPrimaryPublicId());
		AnalysisProfile analysisProfile = AnalysisProfileUtils.getEmbeddedAnalysisProfile(projectStorageSystem);
		// The name check is case-insensitive, so "My Benchmark" qualifies. Exactly one language is
		// required because getAny below picks the language reported for the project.
		if (!analysisProfile.getName().toLowerCase().contains("benchmark")
				|| analysisProfile.getLanguages().size() != 1) {
			return Optional.empty();
		}
		return Optional.of(new ProjectDescription(projectInfo.getPrimaryPublicId(), projectInfo.getName(),
				getNewestTimestamp(projectInfo), EMelnevoVersion.CURRENT_VERSION,
				CollectionUtils.getAny(analysisProfile.getLanguages())));
	}

	/** Returns the newest timestamp of an analyzed project. */
	private long getNewestTimestamp(ProjectInfo projectInfo) throws StorageException {
		return getProjectStorageSystem(projectInfo).openProjectIndex(RepositoryLogIndex.class, null)
				.getNewestTimestamp();
	}

	/** Returns the corresponding meta data for a Melnevo project id. */
	private static Optional<SystemDescription> getMetaDataFor(PublicProjectId projectId) throws BadRequestException {
		// A relative path such as the default "projects" is resolved against the working directory
		// of the server process.
		File metaDataDirectory = new File(META_DATA_DIRECTORY);
		if (!metaDataDirectory.isDirectory()) {
			throw new BadRequestException("Error while retrieving the description of system " + projectId + ": "
					+ metaDataDirectory + " is not a directory!");
		}
		// listFiles returns null on an I/O error, which is treated like an empty directory.
		File[] metaDataFiles = metaDataDirectory.listFiles(new FileExtensionFilter(new String[] { "xml" }));
		if (metaDataFiles == null) {
			return Optional.empty();
		}
		/*
		 * Two passes are used to cover two naming conventions: (company)-(name)
		 * and (name).
		 */
		Optional<SystemDescription> systemDescription = anyMetaDataMatches(metaDataFiles,
				description -> projectId.toString()
						.equalsIgnoreCase(transformProjectId(description.getCompany() + ": " + description.getName())));
		// The first pass turns company "Example Co" and name "Foo 2.0" into "Example-Co-Foo-2-0".
		// Only if no file matched is the name alone, "Foo-2-0", compared. Both comparisons ignore
		// case.
		if (systemDescription.isEmpty()) {
			systemDescription = anyMetaDataMatches(metaDataFiles,
					description -> projectId.toString().equalsIgnoreCase(transformProjectId(description.getName())));
		}
		return systemDescription;
	}

	/**
	 * Transforms all sequences of non-alphanumeric characters to corresponding
	 * hyphens ("-").
	 */
	private static String transformProjectId(String project) {
		// Leading and trailing runs are replaced too, so "Foo (v1)" becomes "Foo-v1-".
		return project.replaceAll(PROJECT_ID_REGEX, "-");
	}

	/** Reads the meta data files and checks if any matches the predicate. */
	private static Optional<SystemDescription> anyMetaDataMatches(File[] metaDataFiles,
			Predicate<SystemDescription> predicate) {
		// The first file that matches wins, and the order is whatever listFiles returns. Each pass
		// reads and parses every file again.
		for (File metaDataFile : metaDataFiles) {
			if (metaDataFile.canRead()) {
				try {
					SystemDescription description = new SystemDescriptionReader(metaDataFile).read();
					if (!predicate.test(description)) {
						continue;
					}
					return Optional.of(description);
				} catch (SolmeRioException | IOException e) {
					// A file that cannot be parsed is logged and skipped, so one broken file does
					// not hide later matches. Files that cannot be read are skipped without a log
					// entry.
					LogManager.getLogger().warn("Ignored non-compliant meta file " + metaDataFile.getPath(), e);
				}
			}
		}
		return Optional.empty();
	}
}
