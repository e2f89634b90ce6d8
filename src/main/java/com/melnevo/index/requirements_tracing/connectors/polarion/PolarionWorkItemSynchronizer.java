package com.melnevo.index.requirements_tracing.connectors.polarion;

import com.fasterxml.jackson.databind.JsonNode;
import com.melnevo.index.issues.model.ExternalToolIssueCustomField;
import com.melnevo.index.requirements_tracing.index.PolarionCustomFieldIndex;
import com.melnevo.index.requirements_tracing.index.PolarionWorkItemLinkRoleIndex;
import com.melnevo.index.requirements_tracing.index.PolarionWorkItemTypeIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemHistoryIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemIndex;
import com.melnevo.index.requirements_tracing.model.MelnevoIssueTypeInfo;
import com.melnevo.index.requirements_tracing.model.SpecItem;
import com.melnevo.index.requirements_tracing.tools.polarion.client.PolarionClient;
import com.melnevo.index.requirements_tracing.tools.polarion.client.exception.PolarionSessionException;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionWorkItemLinkRole;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionWorkItemType;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.GlobalIndexAccess;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.core.step.PeriodicAnalysisStepBase;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingSynchronizer;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MelnevoIssue.MelnevoIssueId;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Imports the work items of a Polarion project as spec items: their type, status, assignees, custom fields (under
 * their names) and their links by role name, a link giving both its items a role (e.g. "verifies" and "is verified
 * by"). Links of the "parent" role make the parents and are always imported, the others only for the included role
 * names. The work item types, link roles and custom fields of the project are stored in their global caches.
 */
public class PolarionWorkItemSynchronizer extends PeriodicAnalysisStepBase {

	/** Name of the parameter naming the account of the Polarion server. */
	public static final String ACCOUNT_PARAMETER = "account-identifier";

	/** Name of the parameter holding the ID of the Polarion project. */
	public static final String PROJECT_ID_PARAMETER = "polarion-project-id";

	/** Name of the parameter listing the names of the imported link roles. */
	public static final String LINK_ROLE_PARAMETER = "included-link-role";

	/** The ID of the link role of the links from a work item to its parents. */
	private static final String PARENT_ROLE_ID = "parent";

	/** @see RepositoryCommitIssueMappingSynchronizer#CONNECTOR_ID_PARAMETER */
	@StepParameter(RepositoryCommitIssueMappingSynchronizer.CONNECTOR_ID_PARAMETER)
	private String connectorId;

	/** @see #ACCOUNT_PARAMETER */
	@StepParameter(ACCOUNT_PARAMETER)
	private String accountIdentifier;

	/** @see #PROJECT_ID_PARAMETER */
	@StepParameter(PROJECT_ID_PARAMETER)
	private String projectId;

	/** @see #LINK_ROLE_PARAMETER */
	@StepParameter(value = LINK_ROLE_PARAMETER, optional = true)
	private final List<String> includedLinkRoles = new ArrayList<>();

	/** The current state of the spec items. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private SpecItemIndex specItemIndex;

	/** The spec items as the queries read them. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private SpecItemHistoryIndex specItemHistoryIndex;

	/** The accounts. */
	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private ExternalCredentialsIndex externalCredentialsIndex;

	/** The work item types by Polarion project. */
	@GlobalIndexAccess(EIndexAccessMode.READ_WRITE)
	private PolarionWorkItemTypeIndex workItemTypeIndex;

	/** The link roles by Polarion project. */
	@GlobalIndexAccess(EIndexAccessMode.READ_WRITE)
	private PolarionWorkItemLinkRoleIndex workItemLinkRoleIndex;

	/** The custom fields by Polarion project. */
	@GlobalIndexAccess(EIndexAccessMode.READ_WRITE)
	private PolarionCustomFieldIndex customFieldIndex;

	/** {@inheritDoc} */
	@Override
	protected CommitDescriptor executeAndReturnCommitResult() throws Exception {
		ExternalCredentials credentials = externalCredentialsIndex.getExternalCredentials(accountIdentifier);
		if (credentials == null) {
			throw new PolarionSessionException("No such account: " + accountIdentifier);
		}
		PolarionClient client = new PolarionClient(credentials.uri, credentials.password);
		ArrayList<PolarionWorkItemType> types = new ArrayList<>(client.getWorkItemTypes(projectId));
		workItemTypeIndex.setValue(projectId, types);
		ArrayList<PolarionWorkItemLinkRole> linkRoles = new ArrayList<>(client.getWorkItemLinkRoles(projectId));
		workItemLinkRoleIndex.setValue(projectId, linkRoles);
		ArrayList<ExternalToolIssueCustomField> customFields = new ArrayList<>(client.getCustomFields(projectId));
		customFieldIndex.setValue(projectId, customFields);

		List<JsonNode> workItems = client.getWorkItems(projectId);
		Map<String, PolarionWorkItemLinkRole> linkRolesById = new HashMap<>();
		linkRoles.forEach(linkRole -> linkRolesById.put(linkRole.getId(), linkRole));
		Map<String, Map<String, List<MelnevoIssueId>>> linksByWorkItem = new HashMap<>();
		Map<String, List<MelnevoIssueId>> parentsByWorkItem = new HashMap<>();
		for (JsonNode workItem : workItems) {
			for (JsonNode link : workItem.path("relationships").path("linkedWorkItems").path("data")) {
				// "project/work item/role/target project/target work item"
				String[] parts = link.path("id").asText().split("/");
				addLink(linksByWorkItem, linkRolesById.get(parts[2]), parts[1], parts[4]);
				if (PARENT_ROLE_ID.equals(parts[2])) {
					parentsByWorkItem.computeIfAbsent(parts[1], id -> new ArrayList<>())
							.add(new MelnevoIssueId(connectorId, parts[4]));
				}
			}
		}

		Map<String, String> typeNamesById = new HashMap<>();
		types.forEach(type -> typeNamesById.put(type.getId(), type.getName()));
		List<SpecItem> specItems = new ArrayList<>();
		long lastChange = 0;
		for (JsonNode workItem : workItems) {
			String id = StringUtils.getLastPart(workItem.path("id").asText(), '/');
			SpecItem specItem = toSpecItem(workItem, id, client.getServerUrl(), customFields, typeNamesById,
					linksByWorkItem.getOrDefault(id, Map.of()), parentsByWorkItem.getOrDefault(id, List.of()));
			specItemHistoryIndex.storeIssue(specItem);
			specItems.add(specItem);
			lastChange = Math.max(lastChange, specItem.getUpdated());
		}
		specItemIndex.setIssues(specItems);
		specItemIndex.setLastChange(connectorId, lastChange);
		return null;
	}

	/**
	 * Adds the link in both directions, under the name of each direction of the role that is included (the parent
	 * role's always). Links of unknown roles are left out.
	 */
	private void addLink(Map<String, Map<String, List<MelnevoIssueId>>> linksByWorkItem,
			PolarionWorkItemLinkRole linkRole, String source, String target) {
		if (linkRole == null) {
			return;
		}
		boolean parent = PARENT_ROLE_ID.equals(linkRole.getId());
		if (parent || includedLinkRoles.contains(linkRole.getName())) {
			linksByWorkItem.computeIfAbsent(source, id -> new LinkedHashMap<>())
					.computeIfAbsent(linkRole.getName(), name -> new ArrayList<>())
					.add(new MelnevoIssueId(connectorId, target));
		}
		if (parent || includedLinkRoles.contains(linkRole.getOppositeName())) {
			linksByWorkItem.computeIfAbsent(target, id -> new LinkedHashMap<>())
					.computeIfAbsent(linkRole.getOppositeName(), name -> new ArrayList<>())
					.add(new MelnevoIssueId(connectorId, source));
		}
	}

	/** Converts a work item as the server describes it. */
	private SpecItem toSpecItem(JsonNode workItem, String id, String serverUrl,
			List<ExternalToolIssueCustomField> customFields, Map<String, String> typeNamesById,
			Map<String, List<MelnevoIssueId>> linksByRole, List<MelnevoIssueId> parents) {
		JsonNode attributes = workItem.path("attributes");
		List<String> names = new ArrayList<>();
		List<String> values = new ArrayList<>();
		for (ExternalToolIssueCustomField customField : customFields) {
			JsonNode value = attributes.path(customField.getId());
			if (value.isValueNode() && !value.isNull()) {
				names.add(customField.getName());
				values.add(value.asText());
			}
		}
		List<String> assignees = new ArrayList<>();
		workItem.path("relationships").path("assignee").path("data").forEach(user -> assignees.add(user.path("id").asText()));
		String type = attributes.path("type").asText();
		MelnevoIssueTypeInfo typeInfo = new MelnevoIssueTypeInfo(typeNamesById.getOrDefault(type, type), type);
		return new SpecItem(new MelnevoIssueId(connectorId, id), attributes.path("title").asText(),
				assignees.isEmpty() ? null : assignees.get(0),
				workItem.path("relationships").path("author").path("data").path("id").asText(null),
				attributes.path("description").path("value").asText(null), toTime(attributes.path("created")),
				toTime(attributes.path("updated")), attributes.path("status").asText(null),
				!attributes.path("resolution").asText("").isEmpty(),
				serverUrl + "/#/project/" + projectId + "/workitem?id=" + id, names, values,
				parents.isEmpty() ? null : parents.get(0), typeInfo, assignees.subList(Math.min(1, assignees.size()), assignees.size()),
				parents.subList(Math.min(1, parents.size()), parents.size()), new ArrayList<>(linksByRole.keySet()),
				new ArrayList<>(linksByRole.values()));
	}

	/** Returns the time of a time attribute in milliseconds, 0 for none. */
	private static long toTime(JsonNode time) {
		if (!time.isTextual()) {
			return 0;
		}
		return OffsetDateTime.parse(time.asText()).toInstant().toEpochMilli();
	}
}
