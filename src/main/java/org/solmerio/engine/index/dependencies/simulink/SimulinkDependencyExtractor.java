package org.solmerio.engine.index.dependencies.simulink;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.index.dependencies.DependencyExtractorBase;
import org.solmerio.engine.index.dependencies.TypeDependencies;
import org.solmerio.engine.index.resource.SimulinkDataDictionaryIndex.ShallowSimulinkBusElement;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkConstants;
import org.solmerio.lib.simulink.model.SimulinkLine;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.SimulinkOutPort;
import org.solmerio.lib.simulink.types.SimulinkDataTypeUtils;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Extracts the dependencies of a Simulink model: each model reference and library block (also a disabled library
 * link) depends on the model or library that holds the referenced block, found in the Simulink model infos. Its
 * {@link QualifiedNameLocation} names the block and the signals it exchanges with its model: those that leave it,
 * and those that arrive at it, followed from the line that names them across subsystem ports and through bus
 * creators (which let pass only the elements of their bus). A line without a name carries the signal named by the
 * output data type of its source block (e.g. its bus).
 */
public class SimulinkDependencyExtractor extends DependencyExtractorBase {

	/** The type of a bus creator block. */
	private static final String BUS_CREATOR = "BusCreator";

	@Override
	protected List<TypeDependencies> extractDependencies(TokenElementInfo element) throws StorageException {
		ListMap<String, ElementLocation> dependencies = new ListMap<>();
		String type = SimulinkParsingAndDependencyUtils.getSimulinkType(uniformPath);
		Optional<SimulinkModel> model = Optional.empty();
		if (SimulinkUtils.isSimulinkModelPath(uniformPath)) {
			model = new LazyModelLoader(dependencyExtractionIndexes.binaryElementIndex).getModelByUniformPath(uniformPath);
		}
		if (model.isPresent()) {
			SetMap<SimulinkBlock, String> signals = collectSignalsOfReferences(model.get());
			for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model.get(), false, false)) {
				String target = determineReferencedType(block);
				if (target != null && !target.equals(type)) {
					dependencies.add(target, new QualifiedNameLocation(uniformPath, block.getId(),
							CollectionUtils.sort(signals.getCollectionOrEmpty(block))));
				}
			}
		}
		return List.of(new TypeDependencies(type, dependencies));
	}

	/** Returns whether the block refers to a model or a library block. */
	private static boolean isReference(SimulinkBlock block) {
		return block.isOfType(SimulinkConstants.BlockType.MODEL_REFERENCE)
				|| block.isOfType(SimulinkConstants.BlockType.REFERENCE)
				|| SimulinkParsingAndDependencyUtils.isDisabledLibrary(block);
	}

	/**
	 * Returns the type of the model or library that the block refers to; <code>null</code> if it refers to none, to
	 * its own model, or to an unknown one (registered as unresolved, and kept if third-party dependencies are).
	 */
	private String determineReferencedType(SimulinkBlock block) throws StorageException {
		String referencedBlockId;
		if (block.isOfType(SimulinkConstants.BlockType.MODEL_REFERENCE)) {
			// the dialog names the model file (e.g. "ctrl.slx"), the model's id is its name
			String modelName = block.getParameter("ModelNameDialog");
			if (modelName == null) {
				modelName = block.getParameter("ModelName");
			}
			referencedBlockId = modelName == null ? null : SimulinkParsingAndDependencyUtils.getSimulinkType(modelName);
		} else if (SimulinkParsingAndDependencyUtils.isDisabledLibrary(block)) {
			referencedBlockId = block.getParameter("AncestorBlock");
		} else if (block.isOfType(SimulinkConstants.BlockType.REFERENCE)) {
			referencedBlockId = block.getSourceBlock();
		} else {
			return null;
		}
		if (referencedBlockId == null || referencedBlockId.startsWith("$bdroot/")) {
			return null;
		}
		String type = SimulinkParsingAndDependencyUtils.getReferencedPath(referencedBlockId,
				dependencyExtractionIndexes.simulinkModelInfoIndex, true);
		if (type == null) {
			typeLookupEnvironment.registerUnresolvedType(referencedBlockId);
			if (settings.includeThirdPartyDependencies) {
				return referencedBlockId;
			}
		}
		return type;
	}

	/** Collects the names of the signals each reference block of the model exchanges with it. */
	private SetMap<SimulinkBlock, String> collectSignalsOfReferences(SimulinkModel model) throws StorageException {
		SetMap<SimulinkBlock, String> signalsByReference = new SetMap<>();
		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model, false, false)) {
			for (SimulinkOutPort port : block.getOutPorts()) {
				for (SimulinkLine line : port.getLines()) {
					String name = line.getParameter(SimulinkConstants.Parameter.NAME);
					if (StringUtils.isEmpty(name)) {
						name = SimulinkParsingAndDependencyUtils.getSignalOutDataTypeForBlock(block, port.getIndex());
					}
					if (name == null) {
						continue;
					}
					if (isReference(block)) {
						signalsByReference.add(block, name);
					}
					propagateSignals(Set.of(new ShallowSimulinkBusElement(name)), line, signalsByReference);
				}
			}
		}
		return signalsByReference;
	}

	/**
	 * Hands the signals on the line on to the reference blocks it leads to, across subsystem ports and through bus
	 * creators.
	 */
	private void propagateSignals(Set<ShallowSimulinkBusElement> signals, SimulinkLine line,
			SetMap<SimulinkBlock, String> signalsByReference) throws StorageException {
		SimulinkBlock destination = line.getDstPort().getBlock();
		if (destination.isOfType(SimulinkConstants.BlockType.SUBSYSTEM) && !isReference(destination)) {
			Optional<SimulinkBlock> inport = SimulinkParsingAndDependencyUtils.getNextBlockInsideSubSystem(line);
			if (inport.isPresent()) {
				propagateSignals(signals, inport.get(), signalsByReference);
			}
		} else {
			propagateSignals(signals, destination, signalsByReference);
		}
	}

	/**
	 * Hands the signals arriving at the block on: a reference block takes them, the Outport block of a subsystem hands
	 * them to the blocks after the subsystem, Inport blocks and bus creators to the lines leaving them.
	 */
	private void propagateSignals(Set<ShallowSimulinkBusElement> signals, SimulinkBlock block,
			SetMap<SimulinkBlock, String> signalsByReference) throws StorageException {
		if (isReference(block)) {
			signals.forEach(signal -> signalsByReference.add(block, signal.getName()));
			return;
		}
		if (block.isOfType(SimulinkConstants.BlockType.OUTPORT) && !(block.getParent() instanceof SimulinkModel)) {
			for (SimulinkBlock next : SimulinkParsingAndDependencyUtils.getNextBlocksOutsideSubSystem(block)) {
				propagateSignals(signals, next, signalsByReference);
			}
			return;
		}
		Set<ShallowSimulinkBusElement> passingSignals = signals;
		if (block.isOfType(BUS_CREATOR) && SimulinkDataTypeUtils.getUnresolvedOutputDataType(block) != null) {
			passingSignals = SimulinkParsingAndDependencyUtils.updatePropagatedSignals(block, new HashSet<>(signals),
					dependencyExtractionIndexes.simulinkDataDictionaryIndex);
		} else if (!block.isOfType(BUS_CREATOR) && !SimulinkUtils.isInport(block)) {
			return;
		}
		for (SimulinkOutPort port : block.getOutPorts()) {
			for (SimulinkLine line : port.getLines()) {
				propagateSignals(passingSignals, line, signalsByReference);
			}
		}
	}
}
