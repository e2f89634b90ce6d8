/*
 * Starts a server with the project review, then changes its stored project configuration through
 * the meta index to add a Gerrit connector, and posts to the revote service. The service answers
 * with a JSON array of one message per skipped connector. The same connector object is changed and
 * stored again between calls, so each revote reads the latest configuration.
 */
package com.melnevo.service.gerrit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnevo.index.repository.git.common.CommitVotingTriggerBase;

import java.io.File;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.service.TestServer;

/**
 * The Gerrit re-vote of a project: refused without a Gerrit connector, and a connector that does not vote or has no
 * account is skipped with its reason. The test writes the connector (without account) into the project's
 * configuration as a project created with one would hold it.
 */
class GerritRevoteServiceTest {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	@TempDir
	static File directory;

	private static TestServer server;

	@BeforeAll
	static void startServer() throws Exception {
		server = TestServer.start(directory);
		server.get("api/license-info?reload=true");
		HttpResponse<String> project = server.createProject("review", "review", "Java (default)");
		assertTrue(project.statusCode() < 300, project.body());
	}

	@AfterAll
	static void stopServer() {
		server.close();
	}

	@Test
	void revoteNamesEachGerritConnectorItSkips() throws Exception {
		// With no Gerrit connector in the project the re-vote is refused with 400.
		assertEquals(400, server.post("api/projects/review/revote/gerrit", "").statusCode());

		MetaIndex metaIndex = server.getServer().getIndexLayer().openProjectIndex(new PublicProjectId("review"),
				MetaIndex.class, null);
		// The configuration is read from the meta index, changed, and written back with setValue;
		// only after that write does the service see the connector.
		ProjectConfiguration configuration = metaIndex.getValue(ProjectConfiguration.class);
		// The connector is named by the readable name of GERRIT and gets only the repository
		// identifier changes, with no account.
		ConnectorConfiguration gerrit = new ConnectorConfiguration(ERepositoryConnector.GERRIT.getReadableName(),
				"Repository identifier");
		gerrit.setOptionValue("Repository identifier", "changes");
		configuration.addConnector(gerrit);
		metaIndex.setValue(configuration, ProjectConfiguration.class);
		// Voting is not enabled, so the only message names the connector by its identifier.
		assertEquals("[\"Voting disabled for Gerrit Connector 'changes'. Skipping.\"]", revote().toString());

		// Enabling the findings integration option makes the connector vote. Since it has no
		// account, it is now skipped for missing credentials instead.
		gerrit.setOptionValue(CommitVotingTriggerBase.FINDINGS_INTEGRATION_OPTION, "true");
		metaIndex.setValue(configuration, ProjectConfiguration.class);
		JsonNode skipped = revote();
		assertEquals(1, skipped.size(), skipped.toString());
		assertTrue(skipped.get(0).asText().startsWith("Could not found account credentials used in connector"),
				skipped.toString());
	}

	/**
	 * Posts the re-vote, expects 200 and returns the array of skip messages.
	 */
	private static JsonNode revote() throws Exception {
		HttpResponse<String> response = server.post("api/projects/review/revote/gerrit", "");
		assertEquals(200, response.statusCode(), response.body());
		return MAPPER.readTree(response.body());
	}
}
