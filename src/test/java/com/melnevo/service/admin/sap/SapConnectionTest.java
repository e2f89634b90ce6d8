package com.melnevo.service.admin.sap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnevo.index.repository.sap.standin.SapSystemStandIn;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.File;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.EnumSet;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.service.TestServer;

/**
 * An ABAP project read through an SAP connection from the SAP system stand-in on a folder of the test: its analysis,
 * the update of the connection, a manual test recorded in the SAP system and integrated into the project's tests, the
 * impact of a later change on that test, and the history ID lock; all run as worker jobs behind the licence check.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SapConnectionTest {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	/** The class: method ADD spans lines 2-4, SUB lines 5-7, MUL lines 8-10. */
	private static final String CALC = "CLASS zcl_calc IMPLEMENTATION.\n  METHOD add.\n    r = a + b.\n  ENDMETHOD.\n"
			+ "  METHOD sub.\n    r = a - b.\n  ENDMETHOD.\n  METHOD mul.\n    r = a * b.\n  ENDMETHOD.\nENDCLASS.\n";

	/** The uniform path of the class. */
	private static final String CALC_PATH = "ZPKG/CLAS/ZCL_CALC.abap";

	/** The uniform path of the manual test's execution. */
	private static final String TEST_PATH = "-test-execution-/Checkout";

	@TempDir
	static File directory;

	private static TestServer server;

	private static SapSystemStandIn sap;

	/** The folder of the stand-in. */
	private static File system;

	/** The time of the first version of the objects. */
	private static long firstVersion;

	@BeforeAll
	static void startServerWithAbapProject() throws Exception {
		system = new File(directory, "sap");
		firstVersion = System.currentTimeMillis() - 60_000;
		saveObject(CALC_PATH, firstVersion, CALC);
		saveObject("ZPKG/PROG/ZREPORT.abap", firstVersion, "REPORT zreport.\nWRITE 'a'.\n");
		sap = new SapSystemStandIn(0, system);
		File data = new File(directory, "server");
		data.mkdirs();
		server = TestServer.start(data);
		server.getServer().getIndexLayer().openAnalysisProfileIndex().setProfile(
				new AnalysisProfile("ABAP", EnumSet.of(ELanguage.ABAP), EnumSet.noneOf(EAnalysisTool.class)));
		assertEquals(204, server.put("api/options/server/sap.abap.system%2FS1", "{\"sapSystemId\":\"NPL\","
				+ "\"applicationServerHost\":\"127.0.0.1:" + sap.getPort() + "\",\"systemNumber\":\"00\","
				+ "\"client\":\"001\",\"user\":\"u\",\"password\":\"p\",\"includedNamespaces\":\"Z*\","
				+ "\"excludedNamespaces\":\"\"}").statusCode());
		assertEquals(201, server.post("api/projects", "{\"name\":\"abap\",\"publicIds\":[\"abap\"],\"profile\":"
				+ "\"ABAP\",\"connectors\":[{\"type\":\"ABAP\",\"connectorIdentifierOptionName\":\"Repository "
				+ "identifier\",\"options\":{\"SAP connection\":\"S1\",\"Repository identifier\":\"sap\"}}],"
				+ "\"branchingConfiguration\":{\"branchConfigurations\":[{\"branchNamePattern\":\".*\","
				+ "\"startDate\":\"1 year\"}]}}").statusCode());
		// an update right after the project was made synchronizes before the project has analysed anything
		String update = update();
		server.runWorkerJobsAfterNextTick(1);
		assertEquals("true", server.get("api/sap-sysid-projects/NPL/is-updating/" + update).body());
		server.runWorkerJobs(100);
		assertEquals("false", server.get("api/sap-sysid-projects/NPL/is-updating/" + update).body());
	}

	@AfterAll
	static void stop() {
		server.close();
		sap.close();
	}

	/** The objects of the SAP system are the project's files, with their methods. */
	@Test
	@Order(1)
	void abapObjectsAreAnalyzed() throws Exception {
		assertEquals(CALC, json("api/projects/abap/content?uniform-path=" + CALC_PATH).get("text").asText());
		assertEquals("[\"CLAS\",\"PROG\"]", json("api/projects/abap/directory?uniform-path=ZPKG").get("children")
				.toString());
		// the class's link into the system, also through the path of an architecture element standing for it
		assertEquals(204, server.put("api/projects/abap/options/sap.system", "{\"sapSystemId\":\"NPL\"}").statusCode());
		for (String path : List.of(CALC_PATH, "-architectures-/C/-src-/" + CALC_PATH)) {
			HttpResponse<String> link = server.get("api/projects/abap/external-link/" + path.replace("/", "%2F"));
			assertEquals(200, link.statusCode(), link.body());
			assertTrue(link.body().endsWith("/sap/bc/adt/oo/classes/zcl_calc"), link.body());
		}
	}

	/** An update of the connection brings a new version of an object into the project; it is updating until then. */
	@Test
	@Order(2)
	void updateBringsChanges() throws Exception {
		saveObject("ZPKG/PROG/ZREPORT.abap", System.currentTimeMillis(), "REPORT zreport.\nWRITE 'b'.\n");
		String update = update();
		assertEquals("true", server.get("api/sap-sysid-projects/NPL/is-updating/" + update).body());
		server.runWorkerJobsAfterNextTick(100);
		assertTrue(report().contains("'b'"));
		assertEquals("false", server.get("api/sap-sysid-projects/NPL/is-updating/" + update).body());
	}

	/**
	 * A manual test recorded in the SAP system between its start and stop is the project's test: its execution and
	 * history, its partition and the methods it executed, named or by a line (not those executed before the start,
	 * nor those outside the recorded namespaces).
	 */
	@Test
	@Order(3)
	void manualTestIsRecordedIntoTheTests() throws Exception {
		execute("ZPKG/CLAS/ZCL_CALC.abap:MUL");
		HttpResponse<String> start = event("start?sap-user=TESTER&test-name=Checkout");
		assertEquals(200, start.statusCode(), start.body());
		execute("ZPKG/CLAS/ZCL_CALC.abap:ADD\nZPKG/CLAS/ZCL_CALC.abap:6\nYPKG/CLAS/YCL_OTHER.abap:RUN");
		HttpResponse<String> stop = event("stop?sap-user=TESTER&result=FAILURE&message=wrong%20sum");
		assertEquals(200, stop.statusCode(), stop.body());
		server.runWorkerJobsAfterNextTick(20);

		JsonNode execution = json("api/projects/abap/test-executions?uniform-path=" + TEST_PATH
				+ "&partition=Manual%20SAP%20Tests");
		assertEquals("FAILURE", execution.get("testExecution").get("result").asText(), execution.toString());
		assertEquals(1, json("api/projects/abap/test-executions/" + TEST_PATH.replace("/", "%2F")
				+ "/history?partition=Manual%20SAP%20Tests").get("testHistory").size());
		assertEquals("[\"Manual SAP Tests\"]", server.get("api/projects/abap/test-coverage/testwise/partitions").body());
		int method = CALC.indexOf("METHOD add");
		assertEquals("{\"Manual SAP Tests\":[\"" + TEST_PATH + "\"]}", json("api/projects/abap/code/"
				+ CALC_PATH.replace("/", "%2F") + "/methods/" + method + "-" + CALC.indexOf('.', CALC.indexOf("ENDMETHOD"))
				+ "/tests").toString());
		String methods = server.get("api/projects/abap/test-query/executed-methods.csv?query=").body();
		assertTrue(methods.contains("Checkout," + CALC_PATH + ",add,2,4"), methods);
		assertTrue(methods.contains("Checkout," + CALC_PATH + ",sub,5,7"), methods);
		assertFalse(methods.contains("mul") || methods.contains("YCL"), methods);
	}

	/**
	 * A later change of the method the test executed makes the test impacted by that change; it stays previously
	 * failed.
	 */
	@Test
	@Order(4)
	void changeOfAnExecutedMethodImpactsTheTest() throws Exception {
		long baseline = System.currentTimeMillis();
		saveObject(CALC_PATH, baseline + 1, CALC.replace("a + b", "b + a"));
		String update = update();
		server.runWorkerJobsAfterNextTick(100);
		assertEquals("false", server.get("api/sap-sysid-projects/NPL/is-updating/" + update).body());

		JsonNode tests = json("api/projects/abap/impacted-tests?baseline=master:" + baseline + "&end=master:HEAD");
		assertEquals(1, tests.size(), tests.toString());
		assertEquals(TEST_PATH, tests.get(0).get("uniformPath").asText());
		assertEquals("[\"COVERS_CHANGES\"]", tests.get(0).get("selectionReasons").toString());
		tests = json("api/projects/abap/impacted-tests?baseline=master:" + baseline
				+ "&end=master:HEAD&include-failed-and-skipped=true");
		assertEquals("[\"PREVIOUSLY_FAILED\"]", tests.get(0).get("selectionReasons").toString(), tests.toString());
	}

	/** A change saved in the SAP system before a manual test was recorded reaches the head at the next update. */
	@Test
	@Order(5)
	void changeSavedBeforeAManualTestReachesTheHead() throws Exception {
		saveObject("ZPKG/PROG/ZREPORT.abap", System.currentTimeMillis(), "REPORT zreport.\nWRITE 'd'.\n");
		assertEquals(200, event("start?sap-user=TESTER&test-name=Later").statusCode());
		assertEquals(200, event("stop?sap-user=TESTER&result=PASSED").statusCode());
		server.runWorkerJobsAfterNextTick(20);
		String update = update();
		server.runWorkerJobsAfterNextTick(100);
		assertEquals("false", server.get("api/sap-sysid-projects/NPL/is-updating/" + update).body());
		assertTrue(report().contains("'d'"), report());
	}

	/**
	 * While the history ID lock flag of the SAP system is set, an update cannot read the system and leaves the flag;
	 * clearing it through the service removes it.
	 */
	@Test
	@Order(6)
	void lockedHistoryRefusesTheUpdateUntilCleared() throws Exception {
		File lock = new File(system, "history-id.lock");
		lock.createNewFile();
		saveObject("ZPKG/PROG/ZREPORT.abap", System.currentTimeMillis(), "REPORT zreport.\nWRITE 'c'.\n");
		update();
		server.runWorkerJobsAfterNextTick(100);
		assertTrue(lock.exists());
		assertFalse(report().contains("'c'"));

		assertEquals(204, server.delete("api/sap-history-id-lock/S1").statusCode());
		assertFalse(lock.exists());
	}

	/** Requests an update of the SAP system's projects and returns its ID. */
	private static String update() throws Exception {
		HttpResponse<String> response = server.post("api/sap-sysid-projects/NPL/update", "");
		assertEquals(200, response.statusCode(), response.body());
		return response.body().replace("\"", "");
	}

	/** Returns the text of the report in the project. */
	private static String report() throws Exception {
		return json("api/projects/abap/content?uniform-path=ZPKG/PROG/ZREPORT.abap").get("text").asText();
	}

	/** Saves a version of the object in the stand-in's folder. */
	private static void saveObject(String path, long time, String source) throws Exception {
		File object = new File(system, "objects/" + path.replace(".abap", ""));
		object.mkdirs();
		Files.writeString(new File(object, time + ".abap").toPath(), source);
	}

	/** Traces executions of the SAP user TESTER in the stand-in's folder. */
	private static void execute(String executions) throws Exception {
		File file = new File(system, "executions/TESTER.txt");
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), executions + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

	private static HttpResponse<String> event(String path) throws Exception {
		return server.send(server.request("api/projects/abap/sap-test-event/" + path).header("Accept", "*/*")
				.POST(HttpRequest.BodyPublishers.noBody()));
	}

	private static JsonNode json(String path) throws Exception {
		HttpResponse<String> response = server.get(path);
		assertEquals(200, response.statusCode(), path + ": " + response.body());
		return MAPPER.readTree(response.body());
	}
}
