/*
 * Builds a semicolon-separated table from every entry in the project's rollback log index. The
 * header and each row are written by parallel methods that must emit their columns in the same
 * order. Both methods loop over all commit tree node states in declaration order, producing one
 * count column per state. The response is served as plain text even though the path ends in .csv.
 */
package com.melnevo.service.debug;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.util.Date;

import org.solmerio.engine.index.repository.committree.ECommitTreeNodeState;
import org.solmerio.engine.index.run.RollbackLogIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;

/**
 * Returns a csv table providing information on previously executed rollbacks.
 */
@Path("api/projects/{project}/debug/rollback-log.csv")
public class DebugRollbackLogService extends ApiBase {

	/**
	 * Used between all columns in both the header and the rows. It is not escaped inside values
	 * such as branch names.
	 */
	private static final String SEPARATOR = ";";

	/**
	 * Returns the rollback information as a CSV table.
	 */
	@GET
	@Operation(summary = "Get rollback log as CSV", description = "Returns rollback information as a CSV file.",
			tags = { "Debugging" })
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces(MediaType.TEXT_PLAIN)
	public String getRollbackLogAsCsv() throws StorageException {
		StringBuilder builder = new StringBuilder();
		appendHeader(builder);
		// The index is opened without a history option. With no entries the result is just the
		// header line.
		for (RollbackLogIndex.RollbackLogEntry entry : openProjectIndex(RollbackLogIndex.class, null)
				.getAllEntries()) {
			appendEntry(builder, entry);
		}
		return builder.toString();
	}

	private static void appendHeader(StringBuilder builder) {
		builder.append("timestamp of execution");
		builder.append(SEPARATOR).append("rollback ID");
		builder.append(SEPARATOR).append("formatted timestamp of execution");
		builder.append(SEPARATOR).append("execution time of rollback (sec)");
		builder.append(SEPARATOR).append("minimal rollback timestamp");
		builder.append(SEPARATOR).append("formatted minimal rollback timestamp");
		builder.append(SEPARATOR).append("precommit rollback");
		// Iterating values() in the same order as in appendEntry keeps each state's header aligned
		// with its count column.
		for (ECommitTreeNodeState state : ECommitTreeNodeState.values()) {
			builder.append(SEPARATOR).append("Rolled back commits in state ").append(state);
		}
		builder.append(SEPARATOR).append("affected branch count");
		builder.append(SEPARATOR).append("affected branches");
		builder.append("\n");
	}

	private static void appendEntry(StringBuilder builder, RollbackLogIndex.RollbackLogEntry entry) {
		builder.append(entry.getTimestamp());
		builder.append(SEPARATOR).append(entry.getRollbackId());
		// Each timestamp is written twice: first as raw milliseconds, then as a java.util.Date
		// rendered by its toString in the server's default time zone.
		builder.append(SEPARATOR).append(new Date(entry.getTimestamp()));
		builder.append(SEPARATOR).append(entry.getExecutionTimeSeconds());
		builder.append(SEPARATOR).append(entry.getMinimalTimestamp());
		builder.append(SEPARATOR).append(new Date(entry.getMinimalTimestamp()));
		builder.append(SEPARATOR).append(entry.isPrecommitRollback());
		for (ECommitTreeNodeState state : ECommitTreeNodeState.values()) {
			// Writes the number of rolled back commits in this state, taken from the entry's
			// per-state counter.
			builder.append(SEPARATOR).append((entry.getRolledBackStateCount().getValue(state)));
		}
		builder.append(SEPARATOR).append(entry.getAffectedBranchCount());
		// Branches fill a variable number of trailing fields, one per branch, under the single
		// "affected branches" header. The count column before them tells how many follow; with
		// three branches, three fields are appended.
		entry.getAffectedBranches().forEach(branch -> builder.append(SEPARATOR).append(branch));
		builder.append("\n");
	}

}
