/*
 * Builds Simulink models from an inline MDL text and from an SLX archive assembled in memory, then
 * checks them through SimulinkModelInfo and through the model's own blocks, ports and lines. The
 * MDL test covers block defaults, a slash inside a block name and a Stateflow chart tied to a
 * subsystem block. The SLX test covers a system stored in a separate archive part, and lines
 * addressed by SID, including a branched line.
 */
package org.solmerio.engine.index.shared;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.solmerio.lib.simulink.builder.SimulinkModelBuilder;
import org.solmerio.lib.simulink.builder.SimulinkModelBuildingException;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkLine;
import org.solmerio.lib.simulink.model.SimulinkModel;

/** Tests that models read from MDL and SLX files list their blocks, lines and Stateflow elements. */
class SimulinkModelInfoTest {

	/** A model with a subsystem (whose name holds a slash), block defaults and a Stateflow chart. */
	private static final String MDL = """
			Model {
			  Name "ctrl"
			  BlockParameterDefaults {
			    Block {
			      BlockType Gain
			      Gain "1"
			    }
			  }
			  System {
			    Name "ctrl"
			    Block {
			      BlockType Inport
			      Name "In1"
			    }
			    Block {
			      BlockType SubSystem
			      Name "Sub/A"
			      Ports [1, 1]
			      System {
			        Name "Sub/A"
			        Block {
			          BlockType Gain
			          Name "G"
			        }
			      }
			    }
			    Block {
			      BlockType SubSystem
			      Name "Chart"
			    }
			    Line {
			      SrcBlock "In1"
			      SrcPort 1
			      DstBlock "Sub/A"
			      DstPort 1
			    }
			  }
			}
			Stateflow {
			  chart {
			    id 2
			    name "Chart"
			  }
			  state {
			    id 3
			    labelString "On\\nentry: y = 1;"
			    treeNode [2 0 0 0]
			  }
			  state {
			    id 4
			    labelString "Off"
			    treeNode [2 0 0 0]
			  }
			  transition {
			    id 5
			    linkNode [2 0 0]
			    src {
			      id 4
			    }
			    dst {
			      id 3
			    }
			  }
			  instance {
			    id 6
			    name "Chart"
			    chart 2
			  }
			}
			""";

	/** The MDL model lists its blocks, chart states and transitions; defaults and lines are applied. */
	@Test
	void mdlModel() throws SimulinkModelBuildingException {
		SimulinkModel model = SimulinkModelBuilder.buildModel("models/ctrl.mdl", MDL.getBytes(StandardCharsets.UTF_8));
		SimulinkModelInfo info = new SimulinkModelInfo(model);

		assertEquals("ctrl", info.getModelName());
		// Block IDs come back sorted, with the model name as root. The slash in "Sub/A" is doubled
		// so it cannot be read as a path separator. The chart's states and its transition with id
		// 5 appear beneath the "Chart" subsystem, the block that the Stateflow instance names.
		assertEquals(List.of("ctrl", "ctrl/Chart", "ctrl/Chart/Off", "ctrl/Chart/On", "ctrl/Chart/transition:5",
				"ctrl/In1", "ctrl/Sub//A", "ctrl/Sub//A/G"), info.getBlockIds());
		// G sets no Gain of its own, so "1" can only come from the Gain entry of
		// BlockParameterDefaults.
		assertEquals("1", model.getSubBlock("Sub/A").getSubBlock("G").getParameter("Gain"));
		// The Line names its ends by block name, so out port "1" of In1 must hold a line whose
		// destination resolves to the block named "Sub/A".
		SimulinkLine line = model.getSubBlock("In1").getOutPort("1").getLines().iterator().next();
		assertEquals("ctrl/Sub//A", line.getDstPort().getBlock().getId());
		// The transition's src id 4 is resolved to the state labelled "Off".
		assertEquals("Off", model.getStateflowMachine().getCharts().get(0).getTransitions().get(0).getSrc().getName());
	}

	/** The SLX model reads its system from a referenced part and connects lines by SID, branches included. */
	@Test
	void slxModel() throws IOException, SimulinkModelBuildingException {
		// The blockdiagram part holds only the reference "system_root", which must match the name
		// of the systems part for the blocks to be found.
		byte[] slx = zip("simulink/blockdiagram.xml", """
				<ModelInformation><Model Name="plant"><System Ref="system_root"/></Model></ModelInformation>""",
				"simulink/systems/system_root.xml", """
						<System>
						  <Block BlockType="Inport" Name="u" SID="1"/>
						  <Block BlockType="Gain" Name="K" SID="2"><P Name="Ports">[1, 1]</P></Block>
						  <Block BlockType="Outport" Name="y1" SID="3"/>
						  <Block BlockType="Outport" Name="y2" SID="4"/>
						  <Line><P Name="Src">1#out:1</P><P Name="Dst">2#in:1</P></Line>
						  <Line><P Name="Src">2#out:1</P><Branch><P Name="Dst">3#in:1</P></Branch>
						    <Branch><P Name="Dst">4#in:1</P></Branch></Line>
						</System>""");
		SimulinkModel model = SimulinkModelBuilder.buildModel("plant.slx", slx);

		assertEquals(List.of("plant", "plant/K", "plant/u", "plant/y1", "plant/y2"),
				new SimulinkModelInfo(model).getBlockIds());
		SimulinkBlock gain = model.getSubBlock("K");
		// "1#out:1" reads as SID 1, out port 1, so the gain's in port 1 is fed by the Inport u.
		assertEquals("plant/u", gain.getInPort("1").getLine().getSrcPort().getBlock().getId());
		// The second line has no Dst of its own; each Branch adds one destination, giving two
		// lines on out port 1 in branch order.
		assertEquals(List.of("plant/y1", "plant/y2"), gain.getOutPort("1").getLines().stream()
				.map(line -> line.getDstPort().getBlock().getId()).toList());
	}

	/** Returns a zip archive of the given names and contents. */
	private static byte[] zip(String... namesAndContents) throws IOException {
		// Arguments alternate name and content, so an odd count fails on the missing last content.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (int i = 0; i < namesAndContents.length; i += 2) {
				zip.putNextEntry(new ZipEntry(namesAndContents[i]));
				zip.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
				zip.closeEntry();
			}
		}
		// The bytes are read only after the try block has closed the zip stream, which writes the
		// archive's closing directory.
		return bytes.toByteArray();
	}
}
