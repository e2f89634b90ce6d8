package com.melnevo.index.repository.sap.abapsystem;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Finds the SAP connections ({@link AbapSystemDescription}) that the connectors
 * of projects read from, and the projects that read from an SAP system. An
 * ABAP connector names its connection in its SAP connection option, or else by
 * its account; a legacy Git connector by its path suffix
 * "&lt;connection&gt;/git".
 */
public class AbapProjectUtils {

	/** The option of ABAP connectors that names the SAP connection. */
	private static final String SAP_CONNECTION_OPTION = "SAP connection";

	/** The option of connectors that names their account. */
	private static final String ACCOUNT_OPTION = "Account";

	/** The option of connectors that holds the sub-path in the repository. */
	private static final String PATH_SUFFIX_OPTION = "Path suffix";

	/** The end of the path suffix of legacy Git connectors on the export of an SAP connection. */
	private static final String LEGACY_PATH_SUFFIX_END = "/git";

	/** Returns the configuration IDs of the SAP connections that the connectors of the project read from. */
	public static Set<String> resolveSapConfigurationIdsForProject(ExternalCredentialsIndex externalCredentialsIndex,
			MetaIndex projectMetaIndex) throws StorageException {
		Set<String> configurationIds = new LinkedHashSet<>();
		ProjectConfiguration configuration = projectMetaIndex
				.getValue(ProjectConfiguration.class);
		if (configuration == null) {
			return configurationIds;
		}
		for (ConnectorConfiguration connector : configuration.getConnectors()) {
			if (ERepositoryConnector.ABAP_GIT.getReadableName().equals(connector.getType())) {
				String connection = connector.getOptionValue(SAP_CONNECTION_OPTION);
				String account = connector.getOptionValue(ACCOUNT_OPTION);
				if (StringUtils.isEmpty(connection) && !StringUtils.isEmpty(account)
						&& externalCredentialsIndex.getExternalCredentials(account) != null) {
					connection = account;
				}
				if (!StringUtils.isEmpty(connection)) {
					configurationIds.add(connection.trim());
				}
				continue;
			}
			String pathSuffix = connector.getOptionValue(PATH_SUFFIX_OPTION);
			if (pathSuffix != null && pathSuffix.endsWith(LEGACY_PATH_SUFFIX_END)) {
				String connection = StringUtils.stripSuffix(pathSuffix, LEGACY_PATH_SUFFIX_END);
				if (!connection.isEmpty() && !connection.contains("/")) {
					configurationIds.add(connection);
				}
			}
		}
		return configurationIds;
	}

	/**
	 * Returns the system ID (SID) of the first SAP connection that the connectors
	 * of the project read from that has one.
	 */
	public static Optional<String> getSapSystemIdFromConnector(ProjectInfo project, IndexLayer indexLayer)
			throws StorageException {
		ServerOptionIndex serverOptionIndex = indexLayer.openGlobalIndex(ServerOptionIndex.class);
		Set<String> configurationIds = resolveSapConfigurationIdsForProject(
				indexLayer.openGlobalIndex(ExternalCredentialsIndex.class),
				indexLayer.openMetaIndex(project.getInternalId()));
		for (String configurationId : configurationIds) {
			AbapSystemDescription description = AbapSystemDescription.getInstanceFromOptionIndex(configurationId,
					serverOptionIndex);
			if (description != null && !StringUtils.isEmpty(description.sapSystemId)) {
				return Optional.of(description.sapSystemId.trim());
			}
		}
		return Optional.empty();
	}

	/**
	 * Returns the projects visible with the permissions that read from the SAP
	 * system with the given system ID (compared ignoring case).
	 * 
	 * @param allPublicIds
	 *            whether all public IDs (aliases) of a project are returned, or
	 *            only its primary one.
	 */
	public static List<PublicProjectId> getProjects(String sapSystemId, IndexLayer indexLayer,
			ServicePermissions permissions, boolean allPublicIds) throws StorageException {
		List<PublicProjectId> projectIds = new ArrayList<>();
		for (ProjectInfo project : permissions.getVisibleProjects()) {
			Optional<String> projectSystemId = getSapSystemIdFromConnector(project, indexLayer);
			if (projectSystemId.isPresent() && projectSystemId.get().equalsIgnoreCase(sapSystemId)) {
				if (allPublicIds) {
					projectIds.addAll(project.getPublicIds());
				} else {
					projectIds.add(project.getPrimaryPublicId());
				}
			}
		}
		return projectIds;
	}
}
