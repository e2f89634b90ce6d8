/*
 * Checks the Polarion link role, work item type and custom field endpoints against a schema cached
 * in global indexes instead of a live Polarion server. Setup registers an account acc whose server
 * address does not answer, then stores two link roles, one work item type and one custom field
 * under the Polarion project id PRJ. Each request sends a Polarion connector naming acc and a
 * project id in its body. PRJ is answered from the cache, while another project id, or a connector
 * of another type, yields an error message inside a 200 response.
 */
package com.melnevo.service.requirements_tracing.polarion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevo.index.issues.model.ExternalToolIssueCustomField;
import com.melnevo.index.requirements_tracing.index.PolarionCustomFieldIndex;
import com.melnevo.index.requirements_tracing.index.PolarionWorkItemLinkRoleIndex;
import com.melnevo.index.requirements_tracing.index.PolarionWorkItemTypeIndex;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionWorkItemLinkRole;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionWorkItemType;

import java.io.File;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.service.TestServer;

/**
 * Tests the Polarion work item schema and custom field endpoints on the cached schema of the Polarion project that the
 * test stores: the connector answers from that cache without asking the account's server (which does not answer).
 */
class PolarionWorkItemSchemaServiceTest {

	@TempDir
	static File directory;

	private static TestServer server;

	@BeforeAll
	static void startServer() throws Exception {
		server = TestServer.start(directory);
		// The global storage system holds the cached schema that the connector reads, each index
		// keyed by Polarion project id.
		GlobalStorageSystem global = server.getServer().getIndexLayer().openGlobalStorageSystem();
		// The account is created first, as the connector of every request names it; its address is
		// one where no server answers, so results can come only from the cache.
		assertEquals(200, server.addAccount("acc", "http://localhost:1/polarion", "user", "secret").statusCode());
		// Two link roles are cached so the filtering shows: the link roles endpoint is expected to
		// drop parent and keep verifies.
		global.openGlobalIndex(PolarionWorkItemLinkRoleIndex.class).setValue("PRJ",
				new ArrayList<>(List.of(new PolarionWorkItemLinkRole("parent", "has parent", "is parent of"),
						new PolarionWorkItemLinkRole("verifies", "verifies", "is verified by"))));
		global.openGlobalIndex(PolarionWorkItemTypeIndex.class).setValue("PRJ",
				new ArrayList<>(List.of(new PolarionWorkItemType("requirement", "Requirement"))));
		global.openGlobalIndex(PolarionCustomFieldIndex.class).setValue("PRJ",
				new ArrayList<>(List.of(new ExternalToolIssueCustomField("asil", "ASIL"))));
	}

	@AfterAll
	static void stopServer() {
		server.close();
	}

	/**
	 * Builds the connector body with type Polarion, account acc and the given project id; PRJ hits
	 * the cached schema, any other id finds no cache entry.
	 */
	private static String polarion(String projectId) {
		return "{\"type\":\"Polarion\",\"connectorIdentifierOptionName\":\"Connector identifier\",\"options\":{\"Account\":\"acc\",\"Project ID\":\""
				+ projectId + "\"}}";
	}

	/** The link roles of the Polarion project come without the "parent" role, the work item types as they are. */
	@Test
	void workItemSchema() throws Exception {
		// Link roles are fetched with PUT, the connector going in the body; the answer keeps
		// verifies but not parent.
		HttpResponse<String> linkRoles = server.put("api/spec-items/polarion/acc/work-items/link-roles", polarion("PRJ"));
		assertEquals(200, linkRoles.statusCode(), linkRoles.body());
		assertTrue(linkRoles.body().contains("\"verifies\""), linkRoles.body());
		assertFalse(linkRoles.body().contains("\"parent\""), linkRoles.body());

		HttpResponse<String> types = server.put("api/spec-items/polarion/acc/work-items/types", polarion("PRJ"));
		assertEquals(200, types.statusCode(), types.body());
		assertTrue(types.body().contains("\"requirement\"") && types.body().contains("\"Requirement\""), types.body());
	}

	/** The custom fields of a Polarion connector come from its project. */
	@Test
	void customFields() throws Exception {
		// Custom fields are asked of the general connector endpoint; for this Polarion connector
		// it answers with the id and name stored for PRJ.
		HttpResponse<String> fields = server.put("api/connectors/custom-fields", polarion("PRJ"));
		assertEquals(200, fields.statusCode(), fields.body());
		assertTrue(fields.body().contains("\"asil\"") && fields.body().contains("\"ASIL\""), fields.body());
	}

	/** An unreachable project and a connector other than Polarion are answered with an error message. */
	@Test
	void errorsAreReportedInTheResult() throws Exception {
		// OTHER has no cached schema, so the connector would have to reach the account's server;
		// the failure still comes back with status 200 and the message in the body, so the body is
		// what has to be checked.
		HttpResponse<String> unknown = server.put("api/spec-items/polarion/acc/work-items/types", polarion("OTHER"));
		assertEquals(200, unknown.statusCode(), unknown.body());
		assertTrue(unknown.body().contains("Error while fetching work item types from Polarion"), unknown.body());

		// A File System connector sent to the Polarion link roles endpoint is not refused by
		// status either: it also gets 200, with the link roles error message in the body.
		HttpResponse<String> fileSystem = server.put("api/spec-items/polarion/acc/work-items/link-roles",
				"{\"type\":\"File System\",\"connectorIdentifierOptionName\":\"Repository identifier\",\"options\":{\"Input directory\":\"/tmp\"}}");
		assertEquals(200, fileSystem.statusCode(), fileSystem.body());
		assertTrue(fileSystem.body().contains("Error while fetching link roles from Polarion"), fileSystem.body());
	}
}
