/*
 * Checks a project's configuration services and the server's option and connector services on a
 * running server. Setup reloads the licence and creates the project "shop" on the default Java
 * profile without connectors. Most tests then read or change "shop". Some create extra projects
 * ("rebuilt", "child") or a guest user, and all of these stay on the shared server. The helpers
 * send the empty multipart form and the URL-encoded form that the administrative HTML pages post.
 * One test whitelists a folder through a server option and leaves it set.
 */
package com.melnevo.service.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.service.TestServer;

/**
 * A project's configuration, options, languages, feature flags, rollbacks and overviews, and the server's options and
 * connector services, through the running server.
 */
class ProjectConfigurationServicesTest {

	/**
	 * Static, so one temporary directory holds the server's data and the sources made by the
	 * connector preview test.
	 */
	@TempDir
	static File directory;

	private static TestServer server;

	@BeforeAll
	static void startServer() throws Exception {
		server = TestServer.start(directory);
		// A reload of the licence creates the default analysis profiles.
		assertEquals(200, server.get("api/license-info?reload=true").statusCode());
		// "shop" is the project that the tests read and change.
		createProject("shop");
	}

	/** Creates a project without connectors using the default Java profile. */
	private static void createProject(String id) throws Exception {
		// No connectors, so the project reads no commits; every branch name matches ".*" and
		// starts one year back.
		assertEquals(201, server.post("api/projects", "{\"name\":\"" + id + "\",\"publicIds\":[\"" + id
				+ "\"],\"profile\":\"Java (default)\",\"connectors\":[],\"branchingConfiguration\":"
				+ "{\"branchConfigurations\":[{\"branchNamePattern\":\".*\",\"startDate\":\"1 year\"}]}}")
				.statusCode());
	}

	@AfterAll
	static void stopServer() {
		server.close();
	}

	/** Sends a POST of an empty multipart form, as the services' HTML forms do. */
	private static HttpResponse<String> postForm(String path) throws Exception {
		// The body holds only the closing boundary "--b--", so the form has no fields; the
		// boundary must match the one declared in the Content-Type.
		return server.send(server.request(path).header("Content-Type", "multipart/form-data; boundary=b")
				.POST(HttpRequest.BodyPublishers.ofString("--b--\r\n")));
	}

	@Test
	void configurationIsReadAndChanged() throws Exception {
		// The stored configuration is edited by text replacement, so the PUT sends the server's
		// own JSON back with one value changed.
		String configuration = server.get("api/projects/shop/configuration").body();
		assertTrue(configuration.contains("\"profile\":\"Java (default)\""), configuration);

		HttpResponse<String> edited = server.put("api/projects/shop/configuration",
				configuration.replace("\"description\":null", "\"description\":\"The web shop\""));
		// The PUT answers 200 with the body "false".
		assertEquals(200, edited.statusCode(), edited.body());
		assertEquals("false", edited.body());
		assertTrue(server.get("api/projects/shop/configuration").body().contains("\"description\":\"The web shop\""));

		// An unknown profile name is refused with 400, and the read afterwards shows the stored
		// profile unchanged.
		HttpResponse<String> unknownProfile = server.put("api/projects/shop/configuration",
				configuration.replace("\"profile\":\"Java (default)\"", "\"profile\":\"Unknown\""));
		assertEquals(400, unknownProfile.statusCode());
		assertTrue(server.get("api/projects/shop/configuration").body().contains("\"profile\":\"Java (default)\""));
	}

	@Test
	void optionIsStoredRepairedAndDeleted() throws Exception {
		// The option's value is JSON keyed by the option's name; an unknown name answers 404
		// instead of being stored.
		assertEquals(204, server.put("api/projects/shop/options/upload.max-age", "{\"maxUploadDays\":5}").statusCode());
		assertTrue(server.get("api/projects/shop/options").body().contains("\"upload.max-age\":{\"maxUploadDays\":5}"));
		assertEquals(404, server.put("api/projects/shop/options/no.such-option", "{}").statusCode());

		// A repair keeps the options that are stored for the project.
		assertEquals(204, postForm("api/projects/shop/options/repair").statusCode());
		assertEquals("{\"maxUploadDays\":5}", server.get("api/projects/shop/options/upload.max-age").body());

		assertEquals(204, server.delete("api/projects/shop/options/upload.max-age").statusCode());
		// After deletion the option reads back with a null value rather than a 404.
		assertEquals("{\"maxUploadDays\":null}", server.get("api/projects/shop/options/upload.max-age").body());
	}

	@Test
	void languagesFileExtensionsAndFeaturesFollowTheProfile() throws Exception {
		// Both endpoints name the profile's one language; the extension comes back lower case and
		// without a dot.
		assertEquals("[\"JAVA\"]", server.get("api/projects/shop/languages").body());
		assertEquals("[\"JAVA\"]", server.get("project-languages?project=shop").body());
		assertEquals("[\"java\"]", server.get("api/projects/shop/file-extensions").body());
		// Both features read "false" for this project.
		assertEquals("false", server.get("api/projects/shop/feature/review-finding").body());
		assertEquals("false", server.get("api/projects/shop/feature/merge-request").body());
	}

	/** The legacy languages endpoint, like the current one, refuses a user without the VIEW permission. */
	@Test
	void legacyLanguagesNeedViewPermission() throws Exception {
		// The guest user gets no groups, so it has no VIEW permission on "shop"; its password is
		// stored hashed.
		assertEquals(204, server.put("api/users/guest", "{\"username\":\"guest\",\"firstName\":\"G\",\"lastName\":"
				+ "\"G\",\"emailAddress\":\"\",\"aliases\":[],\"groupIds\":[],\"authenticator\":\"HashedStored\","
				+ "\"newPassword\":\"pw-guest\"}").statusCode());
		// The login answers the access key as a JSON string, so the quotes are stripped before it
		// is used as the Basic password.
		String key = server.post("api/auth/login/access-key", "{\"username\":\"guest\",\"password\":\"pw-guest\"}")
				.body().replace("\"", "");
		String basic = Base64.getEncoder().encodeToString(("guest:" + key).getBytes(StandardCharsets.UTF_8));
		// `setHeader` replaces any Authorization header already on the request, so the call runs
		// as the guest.
		assertEquals(403, server.send(server.request("project-languages?project=shop")
				.setHeader("Authorization", "Basic " + basic).GET()).statusCode());
	}

	@Test
	void projectIdsStatesAndConnectorsOverviews() throws Exception {
		// The internal id comes back as a JSON string; stripping its quotes lets it be put into
		// the next paths.
		String internalId = server.get("api/project-ids/shop/internal").body().replace("\"", "");
		assertEquals("[\"shop\"]", server.get("api/project-ids/" + internalId).body());
		assertEquals("\"shop\"", server.get("api/project-ids/" + internalId + "/primary").body());

		// The overviews are maps keyed by public id: "shop" is in its initial analysis and has an
		// empty connector list.
		assertTrue(server.get("api/project-analysis-states").body().contains("\"shop\":\"INITIAL_ANALYSIS\""));
		assertTrue(server.get("api/project-connectors").body().contains("\"shop\":[]"));
		assertEquals("[]", server.get("api/projects/shop/connectors/statuses").body());
		// The voting option is switched by the query parameter alone; the body is empty.
		assertEquals(204, server.put("api/projects/shop/connectors/voting-options/findings?enable=false", "").statusCode());
		assertTrue(server.get("api/project-analysis-states/postponed-rollbacks").body().contains("\"shop\":0"));
	}

	@Test
	void postponedRollbacksAndReanalysis() throws Exception {
		// "shop" has no postponed rollbacks, so executing an unknown one answers 404.
		assertEquals("[]", server.get("api/projects/shop/postponed-rollbacks").body());
		assertEquals(404, server.post("api/projects/shop/postponed-rollbacks/execute/unknown", "").statusCode());

		createProject("rebuilt");
		// Reanalysis is requested for a second project made for this test, and its details then
		// show it as reanalyzing.
		assertEquals(204, server.post("api/projects/rebuilt/reanalysis", "").statusCode());
		assertTrue(server.get("api/projects/rebuilt").body().contains("\"reanalyzing\":true"));
	}

	/** A project created below a parent given by its public ID keeps its analysis granularity. */
	@Test
	void childProjectKeepsItsAnalysisGranularity() throws Exception {
		// The parent is given by its public id, and the hourly granularity (3600 seconds) must
		// come back in the child's configuration.
		HttpResponse<String> created = server.post("api/projects", "{\"name\":\"child\",\"publicIds\":[\"child\"],"
				+ "\"parentProjectId\":\"shop\",\"profile\":\"Java (default)\",\"connectors\":[],\"branchingConfiguration\":"
				+ "{\"branchConfigurations\":[{\"branchNamePattern\":\".*\",\"startDate\":\"1 year\"}]},\"analysisGranularity\":"
				+ "{\"branchConfigurations\":[{\"branchNamePattern\":\".*\",\"periodicitySeconds\":[3600]}]}}");
		assertEquals(201, created.statusCode(), created.body());
		String configuration = server.get("api/projects/child/configuration").body();
		assertTrue(configuration.contains("\"periodicitySeconds\":[3600]"), configuration);
	}

	@Test
	void featureListNamesTheLanguageAndItsAnalyses() throws Exception {
		// Accept text/plain gets the Markdown list, which names the language and has a section per
		// analysis such as "File Size".
		HttpResponse<String> features = server
				.send(server.request("api/feature-list.md?language=JAVA").header("Accept", "text/plain").GET());
		assertEquals(200, features.statusCode());
		assertTrue(features.body().contains("- Java"), features.body());
		assertTrue(features.body().contains("## File Size"), features.body());
	}

	@Test
	void serverOptionIsStoredAndReset() throws Exception {
		// The value is stored under the option's name and read back unchanged; an unknown option
		// name answers 404.
		assertEquals(204,
				server.put("api/options/server/admin.contact.url", "{\"url\":\"https://example.org/contact\"}")
						.statusCode());
		assertEquals("{\"url\":\"https://example.org/contact\"}",
				server.get("api/options/server/admin.contact.url").body());
		assertEquals(404, server.get("api/options/server/no.such-option").statusCode());

		// After deletion the option reads back with an empty URL rather than a 404.
		assertEquals(204, server.delete("api/options/server/admin.contact.url").statusCode());
		assertEquals("{\"url\":\"\"}", server.get("api/options/server/admin.contact.url").body());
	}

	@Test
	void fileSystemConnectorIsDescribedAndValidated() throws Exception {
		assertTrue(server.get("api/connector-descriptors").body().contains("\"File System\""));
		// a connector is validated for a project that does not exist yet, or for none
		for (String path : new String[] { "api/validate-connector?project-id=new-project", "api/validate-connector" }) {
			HttpResponse<String> validation = server.put(path,
					"{\"type\":\"File System\",\"connectorIdentifierOptionName\":\"Repository identifier\","
							+ "\"options\":{\"Input directory\":\"\",\"Repository identifier\":\"files\"}}");
			assertEquals(200, validation.statusCode());
			assertTrue(validation.body().contains("File System"), validation.body());
		}
	}

	@Test
	void credentialsOfUnknownProjectAreReportedAsMissing() throws Exception {
		// One unknown project among the requested ones still gives 200.
		HttpResponse<String> credentials = server.get("api/projects/credentials?project=shop&project=no-such-project");
		assertEquals(200, credentials.statusCode(), credentials.body());
		assertTrue(credentials.body().contains("\"hadProjectsInReanalysisState\":true"), credentials.body());
	}

	@Test
	void unknownConnectorTypeIsReportedByValidation() throws Exception {
		// An unknown type is not a client error: validation answers 200 and names the type in its
		// report.
		HttpResponse<String> validation = server.put("api/validate-connector?project-id=new-project",
				"{\"type\":\"No such connector\",\"connectorIdentifierOptionName\":\"Id\",\"options\":{}}");
		assertEquals(200, validation.statusCode());
		assertTrue(validation.body().contains("No such connector"), validation.body());
	}

	@Test
	void filesAndBranchesOfFileSystemConnectorArePreviewed() throws Exception {
		File sources = new File(directory, "sources");
		new File(sources, "src").mkdirs();
		Files.writeString(new File(sources, "src/Shop.java").toPath(), "class Shop {\n}\n");
		// Backslashes are doubled so that a Windows path stays valid inside the JSON string.
		String folder = sources.getAbsolutePath().replace("\\", "\\\\");
		String connector = "{\"type\":\"File System\",\"connectorIdentifierOptionName\":\"Repository identifier\","
				+ "\"options\":{\"Input directory\":\"" + folder + "\",\"Repository identifier\":\"files\"}}";

		// Only folders on the server's whitelist may be read.
		assertTrue(server.post("api/files-retriever", connector).body().contains("is not whitelisted"));
		assertEquals(204, server.put("api/options/server/file-system-access",
				"{\"accessibleFilepaths\":\"" + folder + "\"}").statusCode());
		// Once the folder is on the whitelist, the retriever lists the file relative to the input
		// directory. The whitelist option stays set for the rest of the class.
		assertEquals("[\"src/Shop.java\"]", server.post("api/files-retriever", connector).body());
		assertEquals(200, server.post("api/branches-retriever", connector).statusCode());
	}

	@Test
	void projectWithoutGitConnectorHasNoLinkTemplates() throws Exception {
		// With no connectors, the project has an empty map of link templates.
		assertEquals("{}", server.get("api/projects/shop/linktemplates").body());
	}

	@Test
	void forcedRollbackRefusesTimestampInSeconds() throws Exception {
		// 1700000000 is a count of seconds and is refused with 400; the same instant in
		// milliseconds, 1700000000000 (1000 times more), is accepted with 204.
		assertEquals(400, postUrlEncoded("api/projects/shop/debug/force-rollback", "commit=1700000000").statusCode());
		assertEquals(204, postUrlEncoded("api/projects/shop/debug/force-rollback", "commit=1700000000000").statusCode());
	}

	/** Sends a POST of a URL-encoded form. */
	private static HttpResponse<String> postUrlEncoded(String path, String form) throws Exception {
		// Sends the form body as given, for example "commit=1700000000000"; the caller must encode
		// it.
		return server.send(server.request(path).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form)));
	}

	@Test
	void administrativeFormsAreServed() throws Exception {
		// Each path is asked for HTML with a GET and answers a page whose form posts back to the
		// service.
		for (String path : new String[] { "api/shutdown", "api/projects/shop/options/repair",
				"api/projects/shop/debug/force-rollback" }) {
			HttpResponse<String> page = server.send(server.request(path).header("Accept", "text/html").GET());
			assertEquals(200, page.statusCode(), path);
			assertTrue(page.body().contains("<form method=\"post\""), page.body());
		}
	}
}
