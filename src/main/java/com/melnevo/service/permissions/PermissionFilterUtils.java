package com.melnevo.service.permissions;

import com.melnevo.index.quality_report.QualityReport;
import com.melnevo.index.quality_report.QualityReportsIndex;

import java.io.Serializable;
import java.util.List;
import java.util.function.Function;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.indexes.MetricThresholdConfigurationIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;
import org.solmerio.engine.index.configuration.instance.NamedConfigurableObjectBase;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.permissions.PermissionFilter;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Helpers that load every entry of a value index and keep only those the caller holds VIEW
 * permission for within the matching basic permission scope.
 */
public class PermissionFilterUtils {

	/** Returns all {@link User}s for which the current caller has permission to view information about */
	public static List<User> getVisibleUsers(ServicePermissions permissions, UserIndex userIndex)
			throws StorageException {
		// Users are matched against the USERS scope by username.
		return getFromEntries(permissions, userIndex.getAllEntries(), EBasicPermissionScope.USERS, User::getUsername);
	}

	/**
	 * Returns all {@link AnalysisProfile}s for which the current caller has permission to view information about
	 */
	public static List<AnalysisProfile> getVisibleAnalysisProfiles(ServicePermissions permissions,
			AnalysisProfileIndex index) throws StorageException {
		// Profiles are matched against their scope by configuration name.
		return getFromValueIndex(permissions, index, EBasicPermissionScope.ANALYSIS_PROFILES,
				NamedConfigurableObjectBase::getName);
	}

	/**
	 * Returns all {@link MetricThresholdConfiguration}s for which the current caller has permission to view
	 * information about
	 */
	public static List<MetricThresholdConfiguration> getVisibleMetricThresholdConfigurations(
			ServicePermissions permissions, MetricThresholdConfigurationIndex index) throws StorageException {
		return getFromValueIndex(permissions, index, EBasicPermissionScope.METRIC_THRESHOLD_CONFIGURATIONS,
				NamedConfigurableObjectBase::getName);
	}

	/** Returns all {@link QualityReport}s for which the current caller has permission to view information about */
	public static List<QualityReport> getVisibleQualityReports(ServicePermissions permissions,
			QualityReportsIndex index) throws StorageException {
		// Reports are matched by the id in their meta info, not by a display name.
		return getFromValueIndex(permissions, index, EBasicPermissionScope.REPORTS,
				qualityReport -> qualityReport.getMetaInfo().getId());
	}

	/** Returns all {@link UserGroup}s for which the current caller has permission to view information about */
	public static List<UserGroup> getVisibleGroups(ServicePermissions permissions, UserGroupIndex index)
			throws StorageException {
		// Groups are matched against the GROUPS scope by group name.
		return getFromEntries(permissions, index.getAllEntries(), EBasicPermissionScope.GROUPS, UserGroup::getName);
	}

	/**
	 * Returns all {@link ExternalCredentials} for which the current caller has permission to view information about
	 */
	public static List<ExternalCredentials> getVisibleExternalCredentials(ServicePermissions permissions,
			ExternalCredentialsIndex index) throws StorageException {
		// Credentials are matched against the external tool account scope by their credentials
		// name.
		return getFromValueIndex(permissions, index, EBasicPermissionScope.EXTERNAL_TOOL_ACCOUNTS,
				configuration -> configuration.credentialsName);
	}

	/** Filters the given items via the permission filter and returns the relevant entries list. */
	private static <T extends Serializable> List<T> getFromValueIndex(ServicePermissions permissions,
			SerializationBasedValueIndex<T> userIndex, EBasicPermissionScope permissionScope,
			Function<T, String> idExtractor) throws StorageException {
		return getFromEntries(permissions, userIndex.getAllEntries(), permissionScope, idExtractor);
	}

	/** Filters the given entries via the permission filter and returns the permitted values. */
	private static <T> List<T> getFromEntries(ServicePermissions permissions, PairList<String, T> entries,
			EBasicPermissionScope permissionScope, Function<T, String> idExtractor) {
		// The id extractor must yield the same key under which permissions for this scope are
		// looked up; only the VIEW permission is checked.
		PermissionFilter<T, EBasicPermission> filter = new PermissionFilter<>(
				permissions.<EBasicPermission> getPermissionLookup(permissionScope), idExtractor,
				EBasicPermission.VIEW);
		// All entries are read from the index before filtering, so the cost grows with the index
		// size, not with the number of visible entries.
		return filter.filter(entries.extractSecondList());
	}

}
