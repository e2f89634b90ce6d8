/*
 * Serves a plain-text dump of every voting record in a project's voting record index, and only
 * callers holding the administrative-services global permission may use it. The GET handler
 * returns whatever getDebugDumpResults of DebugDumpServiceBase produces. generateDump is this
 * class's override of that base's hook: it writes the records to a supplied PrintWriter, one line
 * per commit.
 */
package com.melnevo.service.debug;

import com.melnevo.index.merge_request.voting.VotingRecord;
import com.melnevo.index.merge_request.voting.VotingRecordIndex;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.io.PrintWriter;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.api.doc.EServiceType;
import org.solmerio.engine.service.api.doc.ServiceType;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.lib.commons.collections.PairList;

@Path("api/projects/{project}/debug/voting-records")
@ServiceType(EServiceType.DEBUG)
public class DebugVotingRecordsDumpService extends DebugDumpServiceBase {
	@GET
	@Operation(summary = "Get voting records", description = "Returns the voting records for a project.", tags = "Debugging")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces(MediaType.TEXT_PLAIN)
	public String getVotingRecords() throws StorageException {
		return getDebugDumpResults();
	}

	@Override
	protected void generateDump(PrintWriter writer) throws StorageException {
		VotingRecordIndex votingRecordIndex = openProjectIndex(VotingRecordIndex.class, null);
		PairList<CommitDescriptor, VotingRecord> allRecordings = votingRecordIndex.getAllRecords();
		// Each pair becomes one line of the form "commit: record", built from both objects'
		// toString, in the order getAllRecords returns them; an empty index yields an empty dump.
		allRecordings.forEach(entry -> {
			writer.print(entry.getFirst().toString());
			writer.print(": ");
			writer.println(entry.getSecond().toString());
		});
	}
}
