/*
 * Writes a plain-text report for each store in the project's index schema whose entry is
 * registered with the ArtifactoryArchiveIndex class: the store name, a rule line, the debug
 * information stored in that index, and a blank line. The GET method returns the inherited
 * getDebugDumpResults, and generateDump overrides the base class hook that writes the text.
 */
package com.melnevo.service.debug;

import com.melnevo.index.repository.artifact_store.artifactory.ArtifactoryArchiveIndex;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.io.PrintWriter;

import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.api.doc.EServiceType;
import org.solmerio.engine.service.api.doc.ServiceType;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;

/**
 * Dumps debug information collected by the internal debugging mechanism for {@link ArtifactoryArchiveIndex}s.
 */
@Path("api/projects/{project}/debug/artifactory")
@ServiceType(EServiceType.DEBUG)
public class DebugArtifactoryRepositoryService extends DebugDumpServiceBase {

	/** Service to run the dump. */
	@GET
	@Operation(summary = "Get artifactory debug information", description = "Returns debug information collected from " +
			"the artifactory repository connectors.", tags = "Debugging")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces(MediaType.TEXT_PLAIN)
	public String getArtifactoryDebugInformation() throws StorageException {
		return super.getDebugDumpResults();
	}

	@Override
	protected void generateDump(PrintWriter writer) throws StorageException {
		IndexSchema schema = getProjectStorageSystem().getSchema();
		for (String storeName : schema.getEntryNames()) {
			SchemaEntry entry = schema.getEntry(storeName);
			// Stores are picked by exact comparison of the schema entry's recorded class name with
			// the fully qualified name of ArtifactoryArchiveIndex.
			if (entry.getIndexClass().equals(ArtifactoryArchiveIndex.class.getName())) {
				ArtifactoryArchiveIndex artifactoryArchiveIndex =
						getProjectStorageSystem().openProjectIndex(ArtifactoryArchiveIndex.class, storeName, null);
				// Store name heads each block, so output from several matching stores can be told
				// apart.
				writer.println(storeName);
				writer.println("========================================");
				writer.println(artifactoryArchiveIndex.getStoredDebugInfo());
				// Blank line separates one store's block from the next.
				writer.println();
			}
		}
	}
}
