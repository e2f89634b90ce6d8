package org.solmerio.engine.index.dependencies.simulink;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.resource.SimulinkDataDictionaryIndex;
import org.solmerio.engine.index.resource.SimulinkDataDictionaryIndex.ShallowSimulinkBusElement;
import org.solmerio.engine.index.resource.SimulinkModelInfoIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.simulink.builder.SimulinkDataDictionary;
import org.solmerio.lib.simulink.builder.SimulinkDataDictionaryParser;
import org.solmerio.lib.simulink.builder.SimulinkModelBuildingException;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkInPort;
import org.solmerio.lib.simulink.model.SimulinkLine;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.SimulinkOutPort;
import org.solmerio.lib.simulink.types.SimulinkDataTypeUtils;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * util functions used to parse a simulink model and identify lines between components.
 */
public class SimulinkParsingAndDependencyUtils {

	/**
	 * Returns the Simulink type for the given uniform path, i.e. the path without its last '.'-separated part.
	 */
	static String getSimulinkType(String uniformPath) {
		// Drops the last '.'-separated part, so "A.B.C" becomes "A.B". Type extraction and
		// referenced-path lookup both rely on this.
		return StringUtils.removeLastPart(uniformPath, '.');
	}

	/**
	 * @param blockId
	 *            Block-ID referencing some Simulink component
	 * @param modelInfoIndex
	 *            we use the {@link SimulinkModelInfoIndex} to look up the Simulink type or the corresponding file for
	 *            the given block id
	 * @param convertToType
	 *            if true the block is referencing is converted to its type e.g. ToFroms.Goto, else the actual path of
	 *            the file is returned
	 * @return either the type or null or the actual path in the index
	 */
	static String getReferencedPath(String blockId, SimulinkModelInfoIndex modelInfoIndex, boolean convertToType)
			throws StorageException {
		// Null is returned when the block id has no indexed path. If several paths exist, only the
		// first one is used, whether or not it is converted to a type.
		List<String> uniformPaths = modelInfoIndex.getUniformPathsForBlockId(blockId);

		if (uniformPaths.isEmpty()) {
			return null;
		}

		if (convertToType) {
			return getSimulinkType(uniformPaths.get(0));
		}

		// TODO: Do we need special handling for models with multiple paths
		return uniformPaths.get(0);
	}

	/**
	 * For a given out-port finds the next blocks
	 * 
	 * <pre>
	 *                    ___
	 *    ___            | S |
	 *    | 2 x |-----------\|
	 *    \___/ \      /    \ |_|
	 *    	      \____\ ____/
	 *             ___\/___
	 *             \  1   /
	 * </pre>
	 * 
	 * if the given {@link SimulinkOutPort} belongs to the block 1, finds the next 2 and s.
	 * 
	 * @param outPortInsideSubSystem
	 *            the block 1
	 * @return
	 *         the list of next blocks [2, s]
	 */
	static List<SimulinkBlock> getNextBlocksOutsideSubSystem(SimulinkBlock outPortInsideSubSystem) {
		// The "Port" parameter of an Outport block inside a subsystem names the matching out-port
		// on the enclosing subsystem block.
		String outPortNumber = outPortInsideSubSystem.getParameter("Port");
		SimulinkOutPort correspondingSubSystemOutPort = outPortInsideSubSystem.getParent().getOutPort(outPortNumber);

		// Returns an empty list, never null, so callers can iterate without checks.
		if (correspondingSubSystemOutPort == null) {
			return Collections.emptyList();
		}

		Set<SimulinkLine> propagatedSignals = correspondingSubSystemOutPort.getLines();
		if (propagatedSignals.size() == 0) {
			return Collections.emptyList();
		}

		List<SimulinkBlock> dstBlocks = new ArrayList<>();
		for (SimulinkLine signal : propagatedSignals) {
			SimulinkInPort dstPort = signal.getDstPort();
			// Lines with no destination port are skipped rather than ending the walk.
			if (dstPort == null) {
				continue;
			}

			SimulinkBlock dstBlock = dstPort.getBlock();
			// If the destination is itself a subsystem, the result is the Inport block inside it,
			// not the subsystem. This descends one level only. If no matching Inport exists,
			// nothing is added for this line.
			if (dstBlock.isOfType("SubSystem")) {
				Optional<SimulinkBlock> nextBlock = getNextBlockInsideSubSystem(signal);
				nextBlock.ifPresent(dstBlocks::add);
			} else {
				dstBlocks.add(dstBlock);
			}
		}

		return dstBlocks;
	}

	/**
	 * For a given in-port finds the previous block
	 * 
	 * <pre>
	 *                    ___
	 *    ___            | S |
	 *    | 2 x |-----------\|
	 *    \___/ \      /    \ |_|
	 *    	      \____\ ____/
	 *             ___\/__↑__
	 *             \  1 | /
	 * </pre>
	 * 
	 * if the given {@link SimulinkInPort} belongs to the block 1, finds the previous s.
	 * 
	 * @param inPortInsideSubSystem
	 *            the block 1
	 * @return
	 *         the previous block s
	 */
	static SimulinkBlock getPreviousBlockOutsideSubSystem(SimulinkBlock inPortInsideSubSystem) {
		// Mirror of getNextBlocksOutsideSubSystem for inputs. A missing port, line or source gives
		// null.
		String inPortNumber = inPortInsideSubSystem.getParameter("Port");
		SimulinkInPort correspondingSubSystemInPort = inPortInsideSubSystem.getParent().getInPort(inPortNumber);
		if (correspondingSubSystemInPort == null) {
			return null;
		}

		SimulinkLine incomingLine = correspondingSubSystemInPort.getLine();
		if (incomingLine == null) {
			return null;
		}
		SimulinkOutPort srcPort = incomingLine.getSrcPort();
		if (srcPort == null) {
			return null;
		}

		SimulinkBlock srcBlock = srcPort.getBlock();
		// If the source is a subsystem, the result is the Outport block inside it with the same
		// port number.
		if (srcBlock.isOfType("SubSystem")) {
			Optional<SimulinkBlock> nextBlock = getPreviousBlockInsideSubSystem(incomingLine);
			return nextBlock.orElse(null);
		} else {
			return srcBlock;
		}
	}

	/**
	 * @param signalWithSubSystemDst
	 *            the signal between two blocks where the destination block is a sub system.
	 * @return
	 *         the subsystem in-port, may be empty if no such in-port can be found for some reason
	 */
	static Optional<SimulinkBlock> getNextBlockInsideSubSystem(SimulinkLine signalWithSubSystemDst) {
		SimulinkInPort dstPort = signalWithSubSystemDst.getDstPort();
		if (dstPort == null) {
			return Optional.empty();
		}

		// The port index is compared as a string against each sub block's "Port" parameter. The
		// first matching Inport wins.
		String portIndex = dstPort.getIndex();

		return dstPort.getBlock().getSubBlocks().stream()
				.filter(block -> SimulinkUtils.isInport(block) && block.getParameter("Port").equals(portIndex))
				.findFirst();
	}

	/**
	 * @param signalWithSubSystemSrc
	 *            the signal between two blocks where the source block is a sub system block.
	 * @return
	 *         the subsystem out-port, may be empty if no such out-port can be found for some reason
	 */
	private static Optional<SimulinkBlock> getPreviousBlockInsideSubSystem(SimulinkLine signalWithSubSystemSrc) {
		SimulinkOutPort srcPort = signalWithSubSystemSrc.getSrcPort();
		if (srcPort == null) {
			return Optional.empty();
		}

		// The same matching as for in-ports, applied to Outport blocks of the source subsystem.
		String portIndex = srcPort.getIndex();

		return srcPort.getBlock().getSubBlocks().stream()
				.filter(block -> block.isOfType("Outport") && block.getParameter("Port").equals(portIndex)).findFirst();
	}

	/**
	 * @param block
	 *            the block to consider
	 * @return true if the block is a library that is disabled
	 */
	static boolean isDisabledLibrary(SimulinkBlock block) {
		// Any SubSystem block that has an "AncestorBlock" parameter counts, whatever else it
		// holds.
		return block.isOfType("SubSystem") && block.getParameter("AncestorBlock") != null;
	}

	/**
	 * Parses a data dictionary from the provided data.
	 * 
	 * @param uniformPath
	 *            the uniform path of the given dictionary
	 * @param bytes
	 *            the bytes representing the data dictionary
	 * @return the parsed dictionary
	 */
	public static SimulinkDataDictionary parseDataDictionaryFromData(String uniformPath, byte[] bytes)
			throws IOException, SimulinkModelBuildingException {
		// Both resources are closed even if parsing throws. The parser is closed before the
		// stream.
		try (ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes);
				SimulinkDataDictionaryParser dictionaryParser = new SimulinkDataDictionaryParser(inputStream,
						uniformPath)) {
			return dictionaryParser.parse();
		}
	}

	/**
	 * @param referenceBlock
	 *            the block which block we need
	 * @param simulinkModelInfoIndex
	 *            info index, for parsing only a single model it is not needed to have an actual index
	 * @return the block which is the source block for referenceBlock
	 */
	static SimulinkBlock getBlockReferencedBy(SimulinkBlock referenceBlock,
			SimulinkModelInfoIndex simulinkModelInfoIndex, LazyModelLoader modelLoader) throws StorageException {

		// For disabled libraries, "AncestorBlock" replaces the source block as the reference.
		String sourceBlockId = referenceBlock.getSourceBlock();
		if (isDisabledLibrary(referenceBlock)) {
			sourceBlockId = referenceBlock.getParameter("AncestorBlock");
		}

		if (sourceBlockId == null) {
			// no referenced block
			return null;
		}

		// Ids under "$bdroot/" are resolved through the referenced block info's block name.
		if (sourceBlockId.startsWith("$bdroot/")) {
			sourceBlockId = referenceBlock.getReferencedBlockInfo().getBlockName();
		}

		String referencedModelPath = getReferencedPath(sourceBlockId, simulinkModelInfoIndex, false);
		Optional<SimulinkModel> model = modelLoader.getModelByUniformPath(referencedModelPath);
		if (!model.isPresent()) {
			// no valid model found
			return null;
		}
		SimulinkBlock sourceBlock = model.get();

		// get the subvalues from the source
		String[] sourceBlockPath = sourceBlockId.split("/");
		int i = 1;
		while (i < sourceBlockPath.length && sourceBlock != null) {
			sourceBlock = sourceBlock.getSubBlock(sourceBlockPath[i]);
			i++;
		}
		return sourceBlock;
	}

	/**
	 * Restricts the signals from a library to those the bus creator's bus allows. Callers must use
	 * the returned set: it is either the cleared argument or a new set.
	 */
	static Set<ShallowSimulinkBusElement> updatePropagatedSignals(SimulinkBlock busCreatorBlock,
			Set<ShallowSimulinkBusElement> signalsFromLibrary,
			SimulinkDataDictionaryIndex simulinkDataDictionaryIndex) throws StorageException {

		// An output type "Bus: MyBus" yields the bus name "MyBus".
		String busName = StringUtils.stripPrefix(
				SimulinkDataTypeUtils.getUnresolvedOutputDataType(busCreatorBlock), "Bus: ").trim();

		List<ShallowSimulinkBusElement> allowedToPass = null;
		// "Inherit: auto" keeps every incoming signal.
		if ("Inherit: auto".equals(busName)) {
			//  for inheriting from a subsystem, we can inherit anything which is already there
			allowedToPass = new ArrayList<>(signalsFromLibrary);
		} else {
			allowedToPass = simulinkDataDictionaryIndex.getSignalsOnBus(busName);
		}

		// Clears the caller's set in place. An unknown bus and a bus with no signals are treated
		// alike.
		if (allowedToPass == null || allowedToPass.isEmpty()) {
			// we have a bus without signals, we can let nothing pass 
			signalsFromLibrary.clear();
		} else {
			List<ShallowSimulinkBusElement> signalsCopy = new ArrayList<>(signalsFromLibrary);
			// only the signals may stay which are allowed
			signalsFromLibrary = allowedToPass.stream().filter(signalsCopy::contains).collect(Collectors.toSet());
		}

		return signalsFromLibrary;
	}

	/**
	 * Returns the data type carried by the given output port of a block, or null.
	 */
	static String getSignalOutDataTypeForBlock(SimulinkBlock block, String lineSrcPortIndex) {
		String dataType = SimulinkDataTypeUtils.getUnresolvedOutputDataType(block);
		if (block.isOfType("BusSelector")) {
			// e.g. Vehicle_Dyn_Signal
			String signals = block.getParameter("OutputSignals");
			if (signals != null) {
				// "OutputSignals" is comma-separated and the port index is 1-based. "x,y,z" with
				// port "2" gives "y". The index must be a number within the signal count.
				return signals.split(",")[Integer.parseInt(lineSrcPortIndex) - 1];
			}
		} else if (dataType != null && (!dataType.equals("Inherit: auto") || block.isOfType("Reference"))) {
			return StringUtils.stripPrefix(dataType, "Bus: ").trim();
		}
		return null;
	}

}
