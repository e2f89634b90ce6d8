package com.melnevo.service.requirements_tracing.graph;

import com.melnevo.index.requirements_tracing.index.PolarionWorkItemLinkRoleIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemHistoryIndexAggregation;
import com.melnevo.index.requirements_tracing.index.SpecItemIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemQueryIndex;
import com.melnevo.index.requirements_tracing.model.EDefaultSpecItemLinkRole;
import com.melnevo.index.requirements_tracing.model.SpecItem;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionWorkItemLinkRole;
import com.melnevo.service.issues.QueryServiceBase;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ERequirementsManagementTool;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.MelnevoIssue.MelnevoIssueId;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.index.util.ProjectUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.issue.QueryableEntityUtils;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Service providing the {@link SpecItemGraph} built using the results of the
 * performed spec-item search.
 */
@Path("api/projects/{project}/spec-items/graph")
public class SpecItemGraphService extends QueryServiceBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Creates the {@link SpecItemGraph} based on the given query and returns the
	 * graph in JSON format.
	 */
	@GET
	@Operation(summary = "Get spec item graph", description = "Retrieves a graph representation of the performed spec item query.", tags = {
			"Specification Items" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public SpecItemGraph getSpecItemGraph(@PathParam("project") PublicProjectId projectId,
			@Parameter(description = "Issue query", required = true, allowEmptyValue = true) @QueryParam("query") String query,
			@QueryParam("t") @Parameter(description = "This parameter can be used to pass a timestamp giving the "
					+ "time (in milliseconds since 1970) for which the data should be provided. "
					+ "This can optionally be prefixed by the name of the branch, followed by a " + "colon.") UnresolvedCommitDescriptor unresolvedCommit)
			throws StorageException {
		SpecItemIndex specItemIndex = openProjectIndex(SpecItemIndex.class, null);
		SpecItemHistoryIndexAggregation historyIndexAggregation = SpecItemHistoryIndexAggregation
				.of(getProjectStorageSystem(), resolve(unresolvedCommit));
		// Held as a set because addLinkToGraph checks membership once per linked id.
		Set<MelnevoIssueId> specItemIds = new HashSet<>(performQueryNowWithErrorHandling(query,
				new QueryableEntityUtils.KeyContext<>(specItemIndex::getAllKeys, MelnevoIssueId::fromInternalId),
				historyIndexAggregation, SpecItemQueryIndex.class));

		// The role map is built once per request and shared by every addLink call.
		SpecItemGraph specItemGraph = new SpecItemGraph(getMergedLinkRoles(projectId));

		for (MelnevoIssueId specItemId : specItemIds) {
			SpecItem specItem = historyIndexAggregation.getById(specItemId);
			// An id from the query may not resolve at the requested commit. It then gets no node
			// and adds no links of its own.
			if (specItem == null) {
				continue;
			}
			specItemGraph.addNode(specItem);
			// The node is added before its links, but linked items may be visited later. Links
			// only need the ids in specItemIds, not existing nodes.
			addLinksToGraph(specItemGraph, specItem, specItemIds);
		}

		return specItemGraph;
	}

	/**
	 * Retrieves the merged link roles to be included in the generated graph. Gets
	 * the included merged link roles coming from the first Polarion connector of
	 * the given project and adds all default roles of
	 * {@link EDefaultSpecItemLinkRole} to it.
	 */
	private Map<String, String> getMergedLinkRoles(PublicProjectId projectId) throws StorageException {
		Map<String, String> mergedLinkRoles = new HashMap<>();
		for (EDefaultSpecItemLinkRole defaultSpecItemLinkRole : EDefaultSpecItemLinkRole.values()) {
			// Both directions of a default role map to the same merged name. Their links then
			// compare equal and are deduplicated in the graph.
			mergedLinkRoles.put(defaultSpecItemLinkRole.getLinkRoleName(),
					defaultSpecItemLinkRole.getMergedLinkRoleName());
			mergedLinkRoles.put(defaultSpecItemLinkRole.getOppositeLinkRoleName(),
					defaultSpecItemLinkRole.getMergedLinkRoleName());
		}

		ProjectConfiguration projectConfiguration = ProjectUtils.retrieveProjectConfig(projectId, getIndexLayer());
		// Only the first Polarion connector is used. Without one, only the default roles apply.
		ConnectorConfiguration polarionConnector = projectConfiguration.getConnectors().stream()
				.filter(connectorConfiguration -> connectorConfiguration.getType()
						.equals(ERequirementsManagementTool.POLARION.getReadableName()))
				.findFirst().orElse(null);

		if (polarionConnector != null) {
			// Added after the defaults, so a Polarion role with the same name as a default role
			// overrides its merged name.
			mergedLinkRoles.putAll(getMergedLinkRolesFromPolarionConnector(polarionConnector));
		}

		return mergedLinkRoles;
	}

	/**
	 * Retrieves all spec-item link roles defined in Polarion, determines the names
	 * of the roles configured in the connector, merges opposite link roles and
	 * discards roles that are not specified in the Polarion connector.
	 */
	private Map<String, String> getMergedLinkRolesFromPolarionConnector(ConnectorConfiguration polarionConnector)
			throws StorageException {
		PolarionWorkItemLinkRoleIndex workItemLinkRoleIndex = openGlobalIndex(PolarionWorkItemLinkRoleIndex.class);
		@SuppressWarnings("ConstantConditions")
		List<PolarionWorkItemLinkRole> linkRoles = workItemLinkRoleIndex
				.getValue(polarionConnector.getOptionValue("Project ID"));
		Set<String> includedLinkRoles = new HashSet<>();
		// The option is a comma-separated list, and entries are stripped. "parent, child" becomes
		// {"parent", "child"}.
		List.of(polarionConnector.getOptionValue("Included work item link roles").split(","))
				.forEach(includedLinkRole -> includedLinkRoles.add(includedLinkRole.strip()));
		Map<String, String> mergedLinkRoles = new HashMap<>();

		// The roles of opposite direction of a link are added to the map together as one
		// new role with a divider (/)
		for (PolarionWorkItemLinkRole linkRole : linkRoles) {
			CCSMAssert.isNotNull(linkRole.getName());
			CCSMAssert.isNotNull(linkRole.getOppositeName());

			// With both directions included, "parent" and "child" both map to "parent/child".
			// Links in either direction then share one role and can be deduplicated.
			if (includedLinkRoles.containsAll(List.of(linkRole.getName(), linkRole.getOppositeName()))) {
				String mergedLinkRole = linkRole.getName() + "/" + linkRole.getOppositeName();
				mergedLinkRoles.put(linkRole.getName(), mergedLinkRole);
				mergedLinkRoles.put(linkRole.getOppositeName(), mergedLinkRole);
			} else if (includedLinkRoles.contains(linkRole.getName())) {
				mergedLinkRoles.put(linkRole.getName(), linkRole.getName());
			} else if (includedLinkRoles.contains(linkRole.getOppositeName())) {
				mergedLinkRoles.put(linkRole.getOppositeName(), linkRole.getOppositeName());
			}
		}

		return mergedLinkRoles;
	}

	/**
	 * Iterates all role-specific lists of linked spec-items and adds links to the
	 * given graph for all linked spec-items that are contained in the query result.
	 */
	private static void addLinksToGraph(SpecItemGraph specItemGraph, SpecItem specItem,
			Set<MelnevoIssueId> specItemIds) {
		List<String> linkRoles = specItem.getLinkRoles();
		List<List<MelnevoIssueId>> linkedSpecItems = specItem.getLinkedSpecItems();

		// Role i pairs with the i-th list of linked ids.
		CollectionUtils.forEach(linkRoles, linkedSpecItems, (linkRole, linkedSpecItemIds) -> {
			linkedSpecItemIds.forEach(linkedSpecItemId -> addLinkToGraph(specItemGraph, specItemIds, specItem.getId(),
					linkedSpecItemId, linkRole));
		});

		// This fallback runs only when the item has no link roles at all. Parent links then use
		// the PARENT role, which the default role map always includes.
		if (linkRoles.isEmpty() && specItem.getParentId().isPresent()) {
			LOGGER.info("No link roles available, but a parent for " + specItem.getId().getExternalId());

			// The main parent is added to the additional parents, so every parent gets an edge.
			List<MelnevoIssueId> parentSpecItemIds = new ArrayList<>(specItem.getAdditionalParents());
			parentSpecItemIds.add(specItem.getParentId().get());
			parentSpecItemIds.forEach(parentSpecItemId -> addLinkToGraph(specItemGraph, specItemIds, specItem.getId(),
					parentSpecItemId, EDefaultSpecItemLinkRole.PARENT.getLinkRoleName()));

		}
	}

	/**
	 * Adds a link to the given graph if the linked spec-item is contained in the
	 * given query result ids.
	 */
	private static void addLinkToGraph(SpecItemGraph specItemGraph, Set<MelnevoIssueId> specItemIds,
			MelnevoIssueId specItemId, MelnevoIssueId linkedSpecItemId, String linkRole) {
		// Links to items outside the query result are dropped.
		if (specItemIds.contains(linkedSpecItemId)) {
			specItemGraph.addLink(specItemId, linkedSpecItemId, linkRole);
		}
	}
}
