package com.melnevo.service.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.resource.metrics.architecture.MetricsToArchitectureMetricsMappingIndex;
import org.solmerio.engine.index.run.scheduling.PeriodicSchedulingData;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.TestServer;

/**
 * The file, folder, code search and audit endpoints on a project whose Java, C and ABAP files came in through the file-system
 * connector and were analysed by the worker jobs (run behind the licence check).
 */
class CodeApiTest {

	private static final String JAVA_CODE = "public class A {\n\tint f(int x) {\n\t\treturn x + 1;\n\t}\n}\n";

	private static final String C_CODE = "#define TWO 2\nint g(int y) {\n\treturn y * TWO;\n}\n";

	private static final String ABAP_CODE = "REPORT zp.\nDATA lv TYPE string VALUE 'x'.\nWRITE 'x'.\nWRITE 'y'.\n";

	@TempDir
	static File directory;

	private static TestServer server;

	@BeforeAll
	static void startServerAndAnalyseProject() throws Exception {
		File source = new File(directory, "src");
		source.mkdirs();
		Files.writeString(new File(source, "A.java").toPath(), JAVA_CODE);
		Files.writeString(new File(source, "b.c").toPath(), C_CODE);
		Files.writeString(new File(source, "zp.abap").toPath(), ABAP_CODE);
		new File(source, "lib").mkdirs();
		Files.writeString(new File(source, "lib/A.java").toPath(), JAVA_CODE);
		Files.writeString(new File(source, "lib/L.java").toPath(),
				"/* Copyright 2020 Example Corp. Licensed under the Apache License, Version 2.0 */\nclass L {\n}\n");
		Files.writeString(new File(source, "lib/M.java").toPath(),
				"// Copyright Other Corp, GNU Lesser General Public License\nclass M {\n}\n");
		Files.writeString(new File(source, "lib/R.java").toPath(), "class R {\n\tString a = \"r\";\n\tString b = \"r\";\n}\n");
		File data = new File(directory, "data");
		data.mkdirs();
		server = TestServer.start(data);
		assertEquals(204, server.post("api/analysis-profiles",
				"{\"name\":\"P\",\"languages\":[\"JAVA\",\"C\",\"ABAP\"],\"tools\":[]}").statusCode());
		assertEquals(204, server.put("api/options/server/file-system-access",
				"{\"accessibleFilepaths\":\"" + source.getAbsolutePath() + "\"}").statusCode());
		HttpResponse<String> created = server.post("api/projects", "{\"name\":\"P1\",\"publicIds\":[\"p1\"],"
				+ "\"profile\":\"P\",\"branchingConfiguration\":{\"branchConfigurations\":[{\"branchNamePattern\":\".*\","
				+ "\"startDate\":\"1 year\"}]},\"connectors\":[{\"type\":\"File System\",\"connectorIdentifierOptionName\":"
				+ "\"Repository identifier\",\"options\":{\"Input directory\":\"" + source.getAbsolutePath()
				+ "\",\"Repository identifier\":\"fs\",\"Polling interval\":\"1\"}}]}");
		assertEquals(201, created.statusCode(), created.body());
		runJobsAtNextTick();
	}

	/** Runs the worker jobs after the next periodic scheduling tick, at which the connector polls its folder. */
	private static void runJobsAtNextTick() throws Exception {
		long tick = PeriodicSchedulingData.TICK_INTERVAL_SECONDS * 1000L;
		Thread.sleep(tick - System.currentTimeMillis() % tick + 100);
		server.runWorkerJobs(100);
	}

	@AfterAll
	static void stopServer() {
		server.close();
	}

	/** Returns the JSON answer of a GET request that must succeed. */
	private static JsonNode getJson(String path) throws Exception {
		HttpResponse<String> response = server.get(path);
		assertEquals(200, response.statusCode(), path + ": " + response.body());
		return JsonUtils.deserializeFromJson(response.body());
	}

	/** The root folder lists the files and the folder; a missing folder is not found. */
	@Test
	void directoryListing() throws Exception {
		JsonNode directoryInfo = getJson("api/projects/p1/directory?uniform-path=");
		List<String> children = new ArrayList<>();
		directoryInfo.get("children").forEach(child -> children.add(child.asText()));
		children.sort(null);
		assertEquals(List.of("A.java", "b.c", "lib", "zp.abap"), children);
		assertEquals("FILE", directoryInfo.get("childrenWithResourceType").get("b.c").asText());
		assertEquals("CONTAINER", directoryInfo.get("childrenWithResourceType").get("lib").asText());
		assertEquals("\"FILE\"", server.get("api/projects/p1/resource-type?uniform-path=A.java").body());
		assertEquals("\"FILE\"", server.get("api/projects/p1/resource-type?uniform-path=lib/A.java").body());
		assertEquals(404, server.get("api/projects/p1/directory?uniform-path=missing").statusCode());
	}

	/** Hotspots rank the files worst first by their metrics; a metric that is zero in every file adds nothing. */
	@Test
	void metricHotspots() throws Exception {
		JsonNode hotspots = getJson("api/projects/p1/metrics/hotspots?uniform-path=&metric-indexes=1&metric-indexes=6"
				+ "&num-results=1&score-cutoff=10");
		assertEquals(1, hotspots.size());
		assertEquals("A.java", hotspots.get(0).get("uniformPath").asText());
		assertEquals(0.0, hotspots.get(0).get("score").asDouble());
	}

	/** The language of an element comes from the analysed file. */
	@Test
	void languageOfElement() throws Exception {
		assertEquals("\"JAVA\"", server.get("api/projects/p1/elements/A.java/language").body());
		assertEquals("\"ABAP\"", server.get("api/projects/p1/elements/zp.abap/language").body());

		// an architecture element stands for the file it is mapped to
		ProjectStorageSystem storage = server.getServer().getIndexLayer().openProjectStorageSystem(
				server.getServer().getIndexLayer().resolveProject(new PublicProjectId("p1")));
		CommitDescriptorIndex commits = storage.openProjectIndex(CommitDescriptorIndex.class, null);
		CommitDescriptor head = commits.getFirstActualCommitBeforeOrAt(
				new CommitDescriptor(commits.getDefaultBranchName(), Long.MAX_VALUE), 0L).get();
		storage.openProjectIndex(MetricsToArchitectureMetricsMappingIndex.class, HistoryAccessOption
				.readHeadWriteTimestamp(head.getBranchName(), head.getTimestamp()))
				.setMappedPaths(List.of("-architectures-<-sep->b.c"));
		assertEquals("\"C\"", server.get("api/projects/p1/elements/-architectures-/language").body());
	}

	/** The content holds the file's text and language; the formatted content styles its tokens. */
	@Test
	void fileContentWithTokens() throws Exception {
		JsonNode content = getJson("api/projects/p1/content?uniform-path=zp.abap");
		assertEquals(ABAP_CODE, content.get("text").asText());
		assertEquals("ABAP", content.get("language").asText());

		JsonNode formatted = getJson("api/projects/p1/content/formatted?uniform-path=b.c");
		JsonNode tokens = formatted.get("formattedTokens");
		List<String> styled = new ArrayList<>();
		for (int i = 0; i < tokens.size(); i += 3) {
			styled.add(C_CODE.substring(tokens.get(i).asInt(), tokens.get(i + 1).asInt()) + ":"
					+ formatted.get("styles").get(tokens.get(i + 2).asInt()).get("name").asText());
		}
		assertEquals(List.of("#define TWO 2:special", "int:identifier", "g:identifier", "(:delimiter",
				"int:identifier", "y:identifier", "):delimiter", "{:delimiter", "return:keyword", "y:identifier",
				"*:operator", "TWO:identifier", ";:delimiter", "}:delimiter"), styled);
	}

	/** The source code download gives the file as stored, as plain text or as an octet stream. */
	@Test
	void sourceCodeDownload() throws Exception {
		for (String mediaType : List.of("text/plain", "application/octet-stream")) {
			HttpResponse<String> download = server.send(
					server.request("api/projects/p1/source-code-download/b.c").setHeader("Accept", mediaType).GET());
			assertEquals(200, download.statusCode(), download.body());
			assertEquals(C_CODE, download.body());
			assertTrue(download.headers().firstValue("Content-Type").orElseThrow().startsWith(mediaType));
		}
	}

	/** The outline shows the Java type with its method and the C function; ABAP has none. */
	@Test
	void codeOutline() throws Exception {
		JsonNode javaOutline = getJson("api/projects/p1/code-outline/A.java");
		assertEquals("A", javaOutline.get(0).get("name").asText());
		assertEquals("TYPE", javaOutline.get(0).get("type").asText());
		assertEquals("f", javaOutline.get(0).get("children").get(0).get("name").asText());
		assertEquals(2, javaOutline.get(0).get("children").get(0).get("lineNumber").asInt());
		assertEquals("g", getJson("api/projects/p1/code-outline/b.c").get(0).get("name").asText());
		assertEquals(0, getJson("api/projects/p1/code-outline/zp.abap").size());
		assertEquals(404, server.get("api/projects/p1/code-outline/missing.java").statusCode());
	}

	/** The use of the macro is marked as expanded. */
	@Test
	void preprocessorExpansions() throws Exception {
		JsonNode expansions = getJson("api/projects/p1/preprocessor-expansions/b.c");
		assertTrue(expansions.get("offsetToExpansionGroup").has(String.valueOf(C_CODE.lastIndexOf("TWO"))),
				expansions::toString);
	}

	/** The debug view expands given code with the macros defined up to the context line of the file. */
	@Test
	void preprocessorExpansionDebugView() throws Exception {
		HttpResponse<String> debug = server.send(server.request("api/projects/p1/debug/preprocessor/"
				+ "debug-preprocessor-expansion?contextFile=b.c&contextLine=2&code=TWO%2BTWO").header("Accept",
						"text/plain").GET());
		assertEquals(200, debug.statusCode(), debug.body());
		assertTrue(debug.body().contains("expansion: 2 + 2"), debug.body());
		assertTrue(debug.body().contains("#define TWO 2"), debug.body());
	}

	/** The code search finds the term in each file with its line; its export lists them. */
	@Test
	void advancedCodeSearch() throws Exception {
		JsonNode matches = getJson("api/projects/p1/audit/code-search/match-list?uniform-path=&search-term=return");
		List<String> found = new ArrayList<>();
		matches.forEach(match -> found.add(match.get("uniformPath").asText() + ":" + match.get("lineNumber").asInt()));
		found.sort(null);
		assertEquals(List.of("A.java:3", "b.c:3", "lib/A.java:3"), found);
		HttpResponse<String> export = server.send(server.request(
				"api/projects/p1/audit/code-search/export?uniform-path=&search-term=return").setHeader("Accept", "*/*")
				.GET());
		assertEquals(200, export.statusCode(), export.body());
		assertEquals(4, export.body().lines().count(), export.body());
	}

	/** The search finds a word in every file that holds it, whatever its case in the query. */
	@Test
	void codeSearch() throws Exception {
		for (String query : List.of("return", "RETURN")) {
			JsonNode results = getJson("api/search?query=" + query + "&project=p1&area-metric=0").get("results");
			List<String> found = new ArrayList<>();
			results.forEach(result -> found.add(result.get("url").asText() + "@"
					+ result.get("hits").get(0).get("offset").asInt()));
			found.sort(null);
			assertEquals(List.of("A.java@" + JAVA_CODE.indexOf("return"), "b.c@" + C_CODE.indexOf("return"),
					"lib/A.java@" + JAVA_CODE.indexOf("return")), found);
		}
		assertEquals(0, getJson("api/search?query=nowhere&project=p1&area-metric=0").get("results").size());
		// without an area metric the search answers without its treemap
		assertEquals(3, getJson("api/search?query=return&project=p1").get("results").size());
	}

	/** A stop word in the query is left out, and the hits of the other word are found. */
	@Test
	void codeSearchLeavesOutStopWords() throws Exception {
		assertEquals(3, getJson("api/search?query=the%20return&project=p1&area-metric=0").get("results").size());
	}

	/** The autocompletion offers the words of the code that start with the typed text. */
	@Test
	void searchAutocompletion() throws Exception {
		JsonNode suggestions = getJson("api/search/autocomplete?token=ret&project=p1");
		assertEquals("return", suggestions.get("TOKEN").get(0).get("full").asText());
	}

	/** Two different files have changed lines in the line-based comparison. */
	@Test
	void elementComparison() throws Exception {
		JsonNode diffs = getJson("api/compare-elements?left=p1/A.java&right=p1/b.c");
		assertEquals("Line-based", diffs.get(0).get("name").asText());
		assertFalse(diffs.get(0).get("leftChangeLines").isEmpty(), diffs::toString);
		JsonNode same = getJson("api/compare-elements?left=p1/A.java&right=p1/A.java");
		assertTrue(same.get(0).get("leftChangeLines").isEmpty(), same::toString);
	}

	/** The two copies of A.java are found by their content and by their name. */
	@Test
	void filesWithIdenticalContentAndName() throws Exception {
		for (String kind : List.of("content", "name")) {
			JsonNode groups = getJson("api/projects/p1/audit/files-with-identical-" + kind + "/");
			assertEquals(1, groups.size(), groups::toString);
			List<String> files = new ArrayList<>();
			groups.get(0).get("files").forEach(file -> files.add(file.get("uniformPath").asText()));
			assertEquals(List.of("A.java", "lib/A.java"), files);
		}
	}

	/** The treemap colors each file by its language, or by its top-level folder. */
	@Test
	void codeComponentsTreemap() throws Exception {
		JsonNode byLanguage = getJson("api/projects/p1/audit/code-components-treemap/?area-metric=0");
		assertEquals(List.of("A.java=Component: JAVA", "b.c=Component: C", "lib=Component: LINE",
				"zp.abap=Component: ABAP"), tooltips(byLanguage.get("treemap")));
		JsonNode byComponent = getJson(
				"api/projects/p1/audit/code-components-treemap/?area-metric=0&is-show-components=true");
		assertEquals("lib/A.java=Component: lib", tooltips(byComponent.get("treemap").get("children").get(2)).get(0));
		assertEquals("A.java=Component: /", tooltips(byComponent.get("treemap")).get(0));
	}

	/**
	 * The literals used twice in a file are redundant, the one used once is not; a literal that a change leaves single
	 * is no longer redundant.
	 */
	@Test
	void redundantLiterals() throws Exception {
		assertEquals(List.of("\"r\"=2 [\"lib/R.java\"]", "'x'=2 [\"zp.abap\"]"), literalsWithOccurrences());

		Files.writeString(new File(directory, "src/lib/R.java").toPath(), "class R {\n\tString a = \"r\";\n}\n");
		runJobsAtNextTick();
		assertEquals(List.of("'x'=2 [\"zp.abap\"]"), literalsWithOccurrences());
	}

	/** Returns the redundant literals as "literal=occurrences [files]", sorted. */
	private static List<String> literalsWithOccurrences() throws Exception {
		List<String> result = new ArrayList<>();
		getJson("api/projects/p1/redundant-literals").forEach(literal -> result.add(literal.get("literal").asText()
				+ "=" + literal.get("occurrences").asInt() + " " + literal.get("files")));
		result.sort(null);
		return result;
	}

	/**
	 * The copyright comments are listed with the license they name, except those of the customer's own license, and
	 * their files are marked in the license treemap.
	 */
	@Test
	void licenses() throws Exception {
		JsonNode licenses = getJson("api/projects/p1/licenses?uniform-path=");
		List<String> found = new ArrayList<>();
		licenses.forEach(license -> found.add(license.get("uniformPath").asText() + "="
				+ license.get("licenseType").asText()));
		assertEquals(List.of("lib/L.java=APACHE", "lib/M.java=LGPL"), found);
		assertEquals(1, getJson("api/projects/p1/licenses?uniform-path=&customer-license=Example%20Corp").size());

		JsonNode treemap = getJson(
				"api/projects/p1/audit/copyright-licenses/treemap?uniform-path=&area-metric=0&color-metric=0");
		List<String> affected = new ArrayList<>();
		treemap.get("affectedPaths").forEach(path -> affected.add(path.asText()));
		affected.sort(null);
		assertEquals(List.of("lib/L.java", "lib/M.java"), affected);
	}

	/** Random files are picked among those within the size bounds; the file list names every file. */
	@Test
	void randomAndProjectFiles() throws Exception {
		JsonNode picked = getJson("api/projects/p1/random-files?min=5&max=5&regex=.*&uniform-path=");
		List<String> pickedPaths = new ArrayList<>();
		picked.forEach(file -> pickedPaths.add(file.get("uniformPath").asText()));
		pickedPaths.sort(null);
		assertEquals(List.of("A.java", "lib/A.java"), pickedPaths);
		HttpResponse<String> paths = server.get("api/projects/p1/project-files/file-paths.csv?uniform-path=");
		assertEquals(200, paths.statusCode(), paths.body());
		assertEquals(List.of("A.java", "b.c", "lib/A.java", "lib/L.java", "lib/M.java", "lib/R.java", "zp.abap"),
				paths.body().lines().sorted().toList());
	}

	/** The audit exports need audit support in the licence, which no licence here has. */
	@Test
	void auditExportsNeedAuditLicence() throws Exception {
		assertEquals(403, server.get("api/projects/p1/audit/latex-table").statusCode());
		assertEquals(403, server.get("api/file-summary").statusCode());
		assertEquals(403, server.send(server.request("api/projects/p1/audit/data-export/").header("Accept", "text/csv")
				.GET()).statusCode());
	}

	/** Returns "path=tooltip" of the children of the treemap node, sorted by path. */
	private static List<String> tooltips(JsonNode node) {
		List<String> result = new ArrayList<>();
		node.get("children").forEach(child -> result.add(child.get("uniformPath").asText() + "="
				+ child.get("tooltip").asText()));
		result.sort(null);
		return result;
	}
}
