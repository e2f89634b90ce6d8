package com.melnevo.index.dashboard;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;

/** Utility methods for storing dashboards and keeping the dashboard indexes consistent. */
public class DashboardUtils {

	/** Name of the widget property that refers to a project. */
	private static final String PROJECT_PROPERTY = "project";

	/**
	 * Returns the IDs of the projects the dashboard layout refers to, i.e. the text values of all
	 * properties named {@value #PROJECT_PROPERTY} anywhere in the layout.
	 */
	public static Set<PublicProjectId> extractProjectNamesFromDashboard(@Nullable JsonNode descriptor) {
		Set<PublicProjectId> projects = new LinkedHashSet<>();
		collectProjects(descriptor, projects);
		return projects;
	}

	private static void collectProjects(@Nullable JsonNode node, Set<PublicProjectId> projects) {
		if (node == null) {
			return;
		}
		if (node.isArray()) {
			for (JsonNode child : node) {
				collectProjects(child, projects);
			}
			return;
		}
		Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
		while (fields.hasNext()) {
			Map.Entry<String, JsonNode> field = fields.next();
			if (PROJECT_PROPERTY.equals(field.getKey()) && field.getValue().isTextual()
					&& !field.getValue().asText().isEmpty()) {
				projects.add(new PublicProjectId(field.getValue().asText()));
			} else {
				collectProjects(field.getValue(), projects);
			}
		}
	}

	/**
	 * Stores the dashboard under the qualified name and records the projects it refers to. A given
	 * previous version of the dashboard is removed from both indexes first.
	 */
	public static void storeDashboardInIndexes(String qualifiedName, DashboardDescriptor dashboard,
			DashboardIndex dashboardIndex, ProjectDashboardsMappingIndex projectDashboardsMappingIndex,
			@Nullable DashboardDescriptor previousDashboard) throws StorageException {
		if (previousDashboard != null) {
			removeDashboardFromIndexes(previousDashboard.getQualifiedName(), dashboardIndex,
					projectDashboardsMappingIndex);
		}
		dashboardIndex.setValue(qualifiedName, dashboard);
		for (PublicProjectId projectId : extractProjectNamesFromDashboard(dashboard.getDescriptor())) {
			projectDashboardsMappingIndex.addDashboard(projectId, qualifiedName);
		}
	}

	/** Removes the dashboard with the given qualified name from both indexes. */
	public static void removeDashboardFromIndexes(String qualifiedName, DashboardIndex dashboardIndex,
			ProjectDashboardsMappingIndex projectDashboardsMappingIndex) throws StorageException {
		DashboardDescriptor dashboard = dashboardIndex.getDashboard(qualifiedName);
		if (dashboard != null) {
			for (PublicProjectId projectId : extractProjectNamesFromDashboard(dashboard.getDescriptor())) {
				projectDashboardsMappingIndex.removeDashboard(projectId, qualifiedName);
			}
		}
		dashboardIndex.removeValue(qualifiedName);
	}

	/** Removes the access entries of the given type for the given users or groups from all dashboards. */
	public static void removeAccessEntries(DashboardIndex dashboardIndex, DashboardAccessEntry.EType type,
			Set<String> names) throws StorageException {
		for (Pair<String, DashboardDescriptor> entry : dashboardIndex.getAllDashboards()) {
			DashboardDescriptor dashboard = entry.getSecond();
			if (dashboard.getAccessEntries()
					.removeIf(accessEntry -> accessEntry.getType() == type && names.contains(accessEntry.getName()))) {
				dashboardIndex.setValue(entry.getFirst(), dashboard);
			}
		}
	}

	/** Renames the user or group in the access entries of the given type of all dashboards. */
	public static void updateAccessEntries(DashboardIndex dashboardIndex, DashboardAccessEntry.EType type,
			String oldName, String newName) throws StorageException {
		for (Pair<String, DashboardDescriptor> entry : dashboardIndex.getAllDashboards()) {
			DashboardDescriptor dashboard = entry.getSecond();
			boolean changed = false;
			for (DashboardAccessEntry accessEntry : dashboard.getAccessEntries()) {
				if (accessEntry.getType() == type && oldName.equals(accessEntry.getName())) {
					accessEntry.setName(newName);
					changed = true;
				}
			}
			if (changed) {
				dashboardIndex.setValue(entry.getFirst(), dashboard);
			}
		}
	}
}
