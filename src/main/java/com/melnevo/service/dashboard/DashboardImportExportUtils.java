package com.melnevo.service.dashboard;

import com.melnevo.core.migration.MelnevoVersionContainer;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.index.dashboard.DashboardDescriptor;
import com.melnevo.index.dashboard.DashboardIndex;
import com.melnevo.index.dashboard.DashboardUtils;
import com.melnevo.index.dashboard.EDashboardAccessRight;
import com.melnevo.index.dashboard.EDashboardVersion;
import com.melnevo.index.dashboard.ProjectDashboardsMappingIndex;
import com.melnevo.index.dashboard.templates.DashboardTemplateDescriptor;
import com.melnevo.index.dashboard.templates.DashboardTemplateIndex;
import com.melnevo.index.dashboard.templates.EDashboardTemplateVersion;

import jakarta.ws.rs.ForbiddenException;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.core.Response;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.IMelnevoServiceInfo;
import org.solmerio.engine.service.shared.data.User;

/**
 * Imports and exports dashboards (".tsdashboard") and dashboard templates (".tstemplate"), each in a
 * {@link MelnevoVersionContainer}.
 */
public class DashboardImportExportUtils {

	/**
	 * Imports the dashboards and templates, each owned by the current user afterwards. An existing dashboard of the
	 * same name is replaced if the user may edit it, an existing template if the user owns it. Returns the qualified names of the imported dashboards and templates.
	 */
	public static List<String> importFiles(List<String> descriptors, IMelnevoServiceInfo serviceInfo)
			throws StorageException, MigrationException {
		List<String> importedNames = new ArrayList<>();
		for (String descriptor : descriptors) {
			byte[] data = descriptor.getBytes(StandardCharsets.UTF_8);
			DashboardDescriptor dashboard;
			try {
				dashboard = MelnevoVersionContainer.fromJson(data, DashboardDescriptor.class,
						EDashboardVersion.CURRENT_VERSION, "dashboard");
			} catch (MigrationException dashboardException) {
				try {
					importedNames.add(importTemplate(MelnevoVersionContainer.fromJson(data,
							DashboardTemplateDescriptor.class, EDashboardTemplateVersion.CURRENT_VERSION,
							"dashboard template"), serviceInfo));
					continue;
				} catch (MigrationException templateException) {
					throw dashboardException;
				}
			}
			importedNames.add(importDashboard(dashboard, serviceInfo));
		}
		return importedNames;
	}

	/** Stores the dashboard for the current user and returns its qualified name. */
	private static String importDashboard(DashboardDescriptor dashboard, IMelnevoServiceInfo serviceInfo)
			throws StorageException {
		GlobalStorageSystem globalStorageSystem = serviceInfo.getGlobalStorageSystem();
		User user = serviceInfo.getUser();
		dashboard.owner = user.getUsername();
		dashboard.author = user.getUsername();
		DashboardIndex dashboardIndex = globalStorageSystem.openGlobalIndex(DashboardIndex.class);
		DashboardDescriptor existingDashboard = dashboardIndex.getDashboard(dashboard.getQualifiedName());
		if (existingDashboard != null) {
			DashboardServiceUtils.checkDashboardAccess(existingDashboard, serviceInfo.getPermissions(), user,
					EDashboardAccessRight.READ_WRITE);
		}
		DashboardUtils.storeDashboardInIndexes(dashboard.getQualifiedName(), dashboard, dashboardIndex,
				globalStorageSystem.openGlobalIndex(ProjectDashboardsMappingIndex.class), existingDashboard);
		return dashboard.getQualifiedName();
	}

	/** Stores the template for the current user and returns its qualified name. */
	private static String importTemplate(DashboardTemplateDescriptor template, IMelnevoServiceInfo serviceInfo)
			throws StorageException {
		template.owner = serviceInfo.getUser().getUsername();
		DashboardTemplateIndex templateIndex = serviceInfo.getGlobalStorageSystem()
				.openGlobalIndex(DashboardTemplateIndex.class);
		DashboardTemplateDescriptor existingTemplate = templateIndex.getValue(template.getQualifiedName());
		if (existingTemplate != null && !template.owner.equals(existingTemplate.owner)) {
			throw new ForbiddenException("User " + template.owner + " is not owner of template " + template.name);
		}
		templateIndex.setValue(template.getQualifiedName(), template);
		return template.getQualifiedName();
	}

	/** Returns the dashboard with the qualified name as a download, if the current user may view it. */
	public static Response exportDashboard(String qualifiedName, IMelnevoServiceInfo serviceInfo)
			throws StorageException {
		DashboardDescriptor dashboard = serviceInfo.getGlobalStorageSystem().openGlobalIndex(DashboardIndex.class)
				.getDashboard(qualifiedName);
		if (dashboard == null) {
			throw new NotFoundException("No dashboard with name " + qualifiedName + " found.");
		}
		DashboardServiceUtils.checkDashboardAccess(dashboard, serviceInfo.getPermissions(), serviceInfo.getUser(),
				EDashboardAccessRight.READ);
		return MelnevoVersionContainer.toFileDownload(dashboard, EDashboardVersion.CURRENT_VERSION,
				dashboard.name + ".tsdashboard");
	}

	/** Returns the template with the qualified name as a download. */
	public static Response exportDashboardTemplate(String qualifiedName, GlobalStorageSystem globalStorageSystem)
			throws StorageException {
		DashboardTemplateDescriptor template = globalStorageSystem.openGlobalIndex(DashboardTemplateIndex.class)
				.getValue(qualifiedName);
		if (template == null) {
			throw new NotFoundException("No dashboard template with name " + qualifiedName + " found.");
		}
		return MelnevoVersionContainer.toFileDownload(template, EDashboardTemplateVersion.CURRENT_VERSION,
				template.name + ".tstemplate");
	}
}
