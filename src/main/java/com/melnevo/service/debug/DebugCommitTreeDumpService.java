/*
 * Dumps the project's commit trees as plain text or as Graphviz digraphs, one block per index
 * store, optionally limited to stores whose name contains a repository ID. The GET method stores
 * both query parameters in instance fields; the instance generateDump reads them and forwards them
 * to the static generateDump, which can also be called directly with a storage system. Text blocks
 * come from each tree's own dumpCommitTree, while the graph form lists one edge per distinct
 * parent-child pair under a digraph named after the store. Detailed trees are not excluded here.
 */
package com.melnevo.service.debug;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.repository.committree.CommitTree;
import org.solmerio.engine.index.repository.committree.CommitTreeNode;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.api.doc.EServiceType;
import org.solmerio.engine.service.api.doc.ServiceType;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Dumps the commit trees for a project.
 */
@Path("api/projects/{project}/debug/commit-tree")
@ServiceType(EServiceType.DEBUG)
public class DebugCommitTreeDumpService extends DebugDumpServiceBase {
	private static final String XDOT_PARAMETER_DESCRIPTION =
			"If the xdot parameter is true, the service returns the commit trees as an xdot graph. " +
					"Otherwise it returns a plain text.";
	private static final String REPOSITORY_ID_PARAMETER_DESCRIPTION = "When provided will only dump the commit trees" +
			" for the given repository, instead of all repository trees.";
	private static final String REPOSITORY_ID_PARAMETER_NAME = "repository-id";

	/**
	 * Set on each request before the dump runs; null means no repository filter.
	 */
	private String repositoryId = null;

	/** Service to run the dump. */
	@GET
	@Operation(summary = "Get commit trees", description = "Returns the commit trees for a project.",
			tags = "Debugging")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces(MediaType.TEXT_PLAIN)
	public String getDumpCommitTree(
			@Parameter(description = XDOT_PARAMETER_DESCRIPTION) @QueryParam("xdot") boolean isXdotGraph,
			@Parameter(description = REPOSITORY_ID_PARAMETER_DESCRIPTION) @QueryParam(REPOSITORY_ID_PARAMETER_NAME) String repositoryId)
			throws StorageException {
		// Both fields must be set before getDebugDumpResults, since the dump reads them rather
		// than method parameters.
		this.xdotGraph = isXdotGraph;
		this.repositoryId = repositoryId;
		return super.getDebugDumpResults();
	}

	@Override
	protected void generateDump(PrintWriter writer) throws StorageException {
		generateDump(getProjectStorageSystem(), xdotGraph, writer, repositoryId);
	}

	/** Generates the dump using the given parameters. */
	public static void generateDump(ProjectStorageSystem projectStorageSystem, boolean xdotGraph, PrintWriter writer,
									String repositoryId) throws StorageException {
		Map<String, CommitTree> trees = IndexUtils.listCommitTrees(projectStorageSystem, true);
		trees.forEach((storeName, commitTree) -> {
			// A null or empty repository ID keeps every store; otherwise a store is kept only if
			// its name contains the ID as a substring.
			if (!StringUtils.isEmpty(repositoryId) && !storeName.contains(repositoryId)) {
				return;
			}

			// With xdot set, the output is one digraph per store, written one after another.
			if (xdotGraph) {
				dumpXdotCommitTree(writer, commitTree, storeName);
			} else {
				dumpCommitTree(writer, commitTree, storeName);
			}
		});
	}

	private static void dumpXdotCommitTree(PrintWriter writer, CommitTree tree, String storeName) {
		// Edges are collected in a set, so a repeated parent-child pair is written once, and the
		// order of edge lines is undefined.
		Set<String> edges = new HashSet<>();
		for (CommitTreeNode node : tree.getAllNodes()) {
			addEdges(edges, node);
		}

		// Store name is the graph ID, in double quotes so that names with spaces or slashes stay
		// valid.
		writer.println("digraph \"" + storeName + "\" {");

		for (String edge : edges) {
			writer.println(edge);
		}

		writer.println("}");
	}

	private static void addEdges(Set<String> edges, CommitTreeNode node) {
		for (CommitTreeNode parent : node.getParents()) {
			// Node toString values serve as labels on both sides of an edge, so nodes with equal
			// string forms merge into one vertex.
			edges.add('"' + parent.toString() + "\" -> \"" + node.toString() + '"');
		}
	}

	private static void dumpCommitTree(PrintWriter writer, CommitTree tree, String storeName) {
		// Header and rule line mark where each store's block begins.
		writer.println("Commit Tree for Index " + storeName);
		writer.println("========================");
		writer.println();

		// The tree writes its own node listing between the header and the closing blank line.
		tree.dumpCommitTree(writer);

		writer.println();
	}
}
