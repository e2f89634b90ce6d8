/*
 * Dumps every commit in the project's commit descriptor index, either as plain text, with each
 * commit followed by its indented parents, or as a Graphviz digraph with one edge from each parent
 * to its child. The GET method stores the xdot flag in the inherited xdotGraph field, which
 * generateDump reads to pick the format. dumpCommits is public and static, so it needs no service
 * instance.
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
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.api.doc.EServiceType;
import org.solmerio.engine.service.api.doc.ServiceType;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;

/**
 * Dumps the full commit list.
 */
@Path("api/projects/{project}/debug/commit-descriptors")
@ServiceType(EServiceType.DEBUG)
public class DebugCommitDescriptorDumpService extends DebugDumpServiceBase {
	/**
	 * Indent that marks parent lines beneath their commit in the text dump.
	 */
	public static final String PARENT_LINE_PREFIX = "    ";
	private static final String XDOT_PARAMETER_DESCRIPTION =
			"If the xdot parameter is true, the service returns commit descriptors as an xdot graph. " +
					"Otherwise it returns a plain text.";

	/** Service to run the dump. */
	@GET
	@Operation(summary = "Get commit descriptors", description = "Returns commit descriptors for a project.",
			tags = "Debugging")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces(MediaType.TEXT_PLAIN)
	public String getDumpCommitDescriptor(
			@Parameter(description = XDOT_PARAMETER_DESCRIPTION) @QueryParam("xdot") boolean isXdotGraph)
			throws StorageException {
		// The flag must be set before the dump runs, since generateDump reads the field rather
		// than a parameter.
		this.xdotGraph = isXdotGraph;
		return super.getDebugDumpResults();
	}

	@Override
	protected void generateDump(PrintWriter writer) throws StorageException {
		List<ParentedCommitDescriptor> commits = openCommitDescriptorIndex().getAllCommits();
		if (xdotGraph) {
			generateXdotGraph(writer, commits);
		} else {
			dumpCommits(commits, writer);
		}
	}

	/** Dumps all given commits to the writer */
	public static void dumpCommits(List<ParentedCommitDescriptor> commits, PrintWriter writer) {
		// Commits are written in their natural sort order; the given list itself is not reordered.
		commits.stream().sorted().forEach(commit -> dumpCommit(commit, writer));
	}

	private static void generateXdotGraph(PrintWriter writer, List<ParentedCommitDescriptor> commits) {
		// Edges are collected in a set, so a repeated parent-child pair is written once, and edge
		// lines come out in no defined order.
		Set<String> edges = new HashSet<>();
		// A commit with no parents adds no edge, so it appears in the graph only if it is another
		// commit's parent.
		commits.stream().forEach(node -> addEdges(edges, node));
		writer.println("digraph {");

		for (String edge : edges) {
			writer.println(edge);
		}

		writer.println("}");
	}

	private static void addEdges(Set<String> edges, ParentedCommitDescriptor commit) {
		for (CommitDescriptor parent : commit.getParentCommits()) {
			// Node labels are the descriptors' toString values in double quotes, so descriptors
			// with equal strings become one graph vertex.
			edges.add('"' + parent.toString() + "\" -> \"" + commit.toString() + '"');
		}
	}

	private static void dumpCommit(ParentedCommitDescriptor commit, PrintWriter writer) {
		writer.println(commit);
		commit.getParentCommits().forEach(parent -> {
			writer.println(PARENT_LINE_PREFIX + parent);
		});
	}
}
