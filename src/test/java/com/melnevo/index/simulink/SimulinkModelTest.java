package com.melnevo.index.simulink;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileOutputStream;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.service.TestServer;

/**
 * The view of a Simulink model of a project analyzed by the worker jobs behind the licence check.
 */
class SimulinkModelTest {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	@TempDir
	static File directory;

	private static TestServer server;

	@BeforeAll
	static void startServerWithAnalyzedModel() throws Exception {
		File sources = new File(directory, "sources");
		sources.mkdirs();
		Files.writeString(new File(sources, "m.mdl").toPath(), """
				Model {
				  Name "m"
				  System {
				    Name "m"
				    Block {
				      BlockType Inport
				      Name "In1"
				      SID "1"
				    }
				    Block {
				      BlockType SubSystem
				      Name "Sub"
				      SID "3"
				      System {
				        Name "Sub"
				        Block {
				          BlockType Gain
				          Name "G"
				          SID "4"
				        }
				      }
				    }
				    Block {
				      BlockType Outport
				      Name "Out1"
				      SID "2"
				    }
				    Line {
				      SrcBlock "In1"
				      SrcPort 1
				      DstBlock "Out1"
				      DstPort 1
				      Name "sig"
				    }
				  }
				}
				""");
		String top = Files.readString(new File(SimulinkModelTest.class.getResource("top.mdl").toURI()).toPath());
		Files.writeString(new File(sources, "top.mdl").toPath(), top);
		// a changed copy: the gain of subsystem B differs
		Files.writeString(new File(sources, "top2.mdl").toPath(),
				top.replace("Name \"top\"", "Name \"top2\"").replace("Gain \"2\"", "Gain \"3\""));
		Files.writeString(new File(sources, "ctrl.mdl").toPath(), """
				Model {
				  Name "ctrl"
				  System {
				    Name "ctrl"
				    Block {
				      BlockType Inport
				      Name "in"
				      Port "1"
				    }
				  }
				}
				""");
		writeDictionary(new File(sources, "d.sldd"), """
				<Entry Name="Gain"><Object Class="Simulink.Parameter"><P Name="DataType">double</P></Object></Entry>
				<Entry Name="alpha"><Object Class="Simulink.Bus">
				  <Element Class="Simulink.BusElement"><P Name="Name">speed</P></Element>
				</Object></Entry>
				<Entry Name="Zeta"><Object Class="Simulink.Signal"><P Name="DataType">single</P></Object></Entry>
				""");
		writeDictionary(new File(sources, "changing.sldd"), """
				<Entry Name="Old"><Object Class="Simulink.Signal"/></Entry>
				""");
		File data = new File(directory, "server");
		data.mkdirs();
		server = TestServer.start(data);
		server.createDefaultProfiles();
		assertEquals(204, server.openFolder(directory).statusCode());
		assertEquals(201,
				server.createFileSystemProject("models", "Simulink (default)", sources, "fs", true).statusCode());
		Thread.sleep(10_200 - System.currentTimeMillis() % 10_000);
		server.runWorkerJobs(100);
	}

	@AfterAll
	static void stopServer() {
		server.close();
	}

	/**
	 * The model shows its blocks and the lines between them, a sub-system its own blocks; an unknown sub-system has no
	 * view.
	 */
	@Test
	void modelAndSubSystem() throws Exception {
		JsonNode model = json(server.get("api/projects/models/simulink/model/m.mdl"));
		assertEquals("[m/In1, m/Sub, m/Out1]", ids(model.get("blocks")), model.toString());
		JsonNode line = model.get("lines").get(0);
		assertEquals("m/In1:out1 -> m/Out1:in1 sig", line.get("srcPort").asText() + " -> "
				+ line.get("dstPort").asText() + " " + line.get("name").asText(), model.toString());

		JsonNode subSystem = json(server.get("api/projects/models/simulink/model/m.mdl?sub-system=m/Sub"));
		assertEquals("[m/Sub/G]", ids(subSystem.get("blocks")), subSystem.toString());

		assertEquals(204, server.get("api/projects/models/simulink/model/m.mdl?sub-system=m/None").statusCode());
	}

	/**
	 * The data dictionary answers its entries, each type with its name, ordered by name (upper case first).
	 */
	@Test
	void dataDictionary() throws Exception {
		JsonNode entries = json(server.get("api/projects/models/simulink/dictionary/d.sldd"));
		assertEquals("[\"Simulink.Parameter\",\"Simulink.Signal\",\"Simulink.Bus\"] [\"Gain\",\"Zeta\",\"alpha\"]",
				entries.get("firstList") + " " + entries.get("secondList"), entries.toString());
		// the file's content shows the entries instead of its placeholder
		String content = server.get("api/projects/models/content/formatted?uniform-path=d.sldd").body();
		assertTrue(content.contains("SIMULINK_DATA_DICTIONARY") && content.contains("Gain"), content);
	}

	/** A changed data dictionary answers its entries of the new commit. */
	@Test
	void changedDataDictionary() throws Exception {
		File dictionary = new File(directory, "sources/changing.sldd");
		writeDictionary(dictionary, """
				<Entry Name="New"><Object Class="Simulink.Parameter"/></Entry>
				""");
		Files.setLastModifiedTime(dictionary.toPath(), FileTime.fromMillis(System.currentTimeMillis() + 60_000));
		Thread.sleep(10_200 - System.currentTimeMillis() % 10_000);
		server.runWorkerJobs(100);

		JsonNode entries = json(server.get("api/projects/models/simulink/dictionary/changing.sldd"));
		assertEquals("[\"New\"]", entries.get("secondList").toString(), entries.toString());
	}

	/**
	 * Comparing a subsystem with itself lists all its blocks; a model with its changed copy, the blocks both hold
	 * unchanged (all but subsystem B, whose gain differs).
	 */
	@Test
	void modelComparison() throws Exception {
		String comparison = "api/projects/models/simulink/comparison?left-path=top.mdl&right-path=";
		JsonNode itself = json(server.get(comparison + "top.mdl&left-location=top/B&right-location=top/B"));
		assertEquals("[\"top/B/u\",\"top/B/G\",\"top/B/v\"]", itself.get("leftIds").toString(), itself.toString());
		JsonNode changed = json(server.get(comparison + "top2.mdl&left-location=top&right-location=top2"));
		assertEquals("{\"leftIds\":[\"top/In1\",\"top/In2\",\"top/A\",\"top/BC\",\"top/Ref\",\"top/Out1\"],"
				+ "\"rightIds\":[\"top2/In1\",\"top2/In2\",\"top2/A\",\"top2/BC\",\"top2/Ref\",\"top2/Out1\"]}",
				changed.toString());
	}

	/**
	 * A model reference makes the model depend on the referenced one, through the signals named on the lines leaving
	 * it and those arriving at it: across subsystem ports and through a bus creator, which passes only its bus's
	 * elements ("speed", not "temp") and names the bus ("alpha").
	 */
	@Test
	void modelReferenceSignals() throws Exception {
		assertEquals("[\"alpha\",\"rpm\",\"speed\"]",
				json(server.get("api/projects/models/simulink/dependencies/signals?source=top&target=ctrl")).toString());
	}

	/** The output data types and dimensions that the blocks of a model declare. */
	@Test
	void outputDataTypesAndDimensions() throws Exception {
		assertEquals("top/B/G:out1: single\ntop/BC:out1: Bus: alpha\ntop/In1:out1: uint8\n",
				server.get("api/projects/models/debug/simulinkdatatypes/top.mdl").body());
		assertEquals("top/In1:out1: 3\n", server.get("api/projects/models/debug/simulinkdimensions/top.mdl").body());
	}

	/** Writes a data dictionary whose single part holds the given entries. */
	private static void writeDictionary(File file, String entries) throws Exception {
		try (ZipOutputStream dictionary = new ZipOutputStream(new FileOutputStream(file))) {
			dictionary.putNextEntry(new ZipEntry("data/entries.xml"));
			dictionary.write(("<Data>" + entries + "</Data>").getBytes(StandardCharsets.UTF_8));
		}
	}

	/** The IDs of the given blocks. */
	private static String ids(JsonNode blocks) {
		List<String> ids = new ArrayList<>();
		blocks.forEach(block -> ids.add(block.get("id").asText()));
		return ids.toString();
	}

	private static JsonNode json(HttpResponse<String> response) throws Exception {
		assertEquals(200, response.statusCode(), response.body());
		return MAPPER.readTree(response.body());
	}
}
