package com.melnevo.index.simulink;

import com.melnevo.index.simulink.clones.SimulinkCloneFragment;
import com.melnevo.index.simulink.clones.SimulinkCloneFragmentIndex;
import com.melnevo.index.simulink.signal_type.SimulinkOutputDataTypeIndex;
import com.melnevo.index.simulink.signal_type.dimensions.SimulinkDimensionalityIndex;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.dependencies.simulink.LazyModelLoader;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.index.resource.SimulinkModelInfoIndex;
import org.solmerio.engine.index.shared.SimulinkModelInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.commons.digest.MD5Digest;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkConstants;
import org.solmerio.lib.simulink.model.SimulinkElementBase;
import org.solmerio.lib.simulink.model.SimulinkLine;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.SimulinkOutPort;
import org.solmerio.lib.simulink.model.SimulinkResolvedDataTypes;
import org.solmerio.lib.simulink.model.SimulinkResolvedDimensions;
import org.solmerio.lib.simulink.types.SimulinkDataTypeUtils;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Keeps the indexes read beside the Simulink models (.mdl, .slx) in line with them: for each added or changed model
 * the models holding each of its block ids ({@link SimulinkModelInfoIndex}), one clone fragment per block of each of
 * its subsystems ({@link SimulinkCloneFragmentIndex}), and the output data types and dimensions its blocks declare;
 * a deleted model is removed from them.
 */
public class SimulinkModelSynchronizer extends AnalysisStepBase {

	/** The parameters that name, identify or place a block and are no part of its structure. */
	private static final Set<String> LAYOUT_PARAMETERS = Set.of(SimulinkConstants.Parameter.NAME,
			SimulinkConstants.Parameter.SID, SimulinkConstants.Parameter.POSITION, "ZOrder");

	/** Delta of the token elements, which hold a placeholder for each model. */
	@DeltaSource(BasicTokenElementIndex.class)
	private KeyDelta contentDelta;

	/** The binary contents of the models. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private BinaryElementIndex binaryElementIndex;

	/** The binary contents of the models before this commit, for the block ids to remove. */
	@IndexAccess(EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY)
	private BinaryElementIndex previousBinaryElementIndex;

	/** The models by block id. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private SimulinkModelInfoIndex modelInfoIndex;

	/** The clone fragments of the subsystems. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private SimulinkCloneFragmentIndex cloneFragmentIndex;

	/** The output data types by model. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private SimulinkOutputDataTypeIndex outputDataTypeIndex;

	/** The output dimensions by model. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private SimulinkDimensionalityIndex dimensionalityIndex;

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		List<String> changedModels = filterModels(contentDelta.getAddedOrChangedKeysAsStrings());
		List<String> deletedModels = filterModels(contentDelta.getDeletedKeysAsStrings());
		LazyModelLoader previousModels = new LazyModelLoader(previousBinaryElementIndex);
		for (String uniformPath : CollectionUtils.unionSet(changedModels, deletedModels)) {
			Optional<SimulinkModel> previousModel = previousModels.getModelByUniformPath(uniformPath);
			if (previousModel.isPresent()) {
				updateModelInfo(uniformPath, previousModel.get(), false);
			}
			cloneFragmentIndex.removeValues(cloneFragmentIndex
					.getEntriesStartingWith(SimulinkCloneFragment.buildRawKey(uniformPath, "")).getFirstList());
		}
		outputDataTypeIndex.removeValues(deletedModels);
		dimensionalityIndex.removeValues(deletedModels);

		LazyModelLoader models = new LazyModelLoader(binaryElementIndex);
		for (String uniformPath : changedModels) {
			Optional<SimulinkModel> model = models.getModelByUniformPath(uniformPath);
			if (model.isEmpty()) {
				outputDataTypeIndex.removeValues(List.of(uniformPath));
				dimensionalityIndex.removeValues(List.of(uniformPath));
				continue;
			}
			updateModelInfo(uniformPath, model.get(), true);
			storeCloneFragments(uniformPath, model.get());
			storeOutputs(uniformPath, model.get());
		}
	}

	/** Adds the path to (or removes it from) the paths of each block id of the model. */
	private void updateModelInfo(String uniformPath, SimulinkModel model, boolean add) throws StorageException {
		for (String blockId : new SimulinkModelInfo(model).getBlockIds()) {
			ArrayList<String> uniformPaths = new ArrayList<>(modelInfoIndex.getUniformPathsForBlockId(blockId));
			uniformPaths.remove(uniformPath);
			if (add) {
				uniformPaths.add(uniformPath);
			}
			if (uniformPaths.isEmpty()) {
				modelInfoIndex.removeValue(blockId);
			} else {
				modelInfoIndex.setValue(blockId, uniformPaths);
			}
		}
	}

	/**
	 * Stores the fragments of the model itself and of each of its subsystems: one per sub-block, hashed over its
	 * normalized structure.
	 */
	private void storeCloneFragments(String uniformPath, SimulinkModel model) throws StorageException {
		for (SimulinkBlock system : SimulinkUtils.listBlocksDepthFirst(model, true, false)) {
			if (!system.hasSubBlocks()) {
				continue;
			}
			ArrayList<SimulinkCloneFragment> fragments = new ArrayList<>();
			for (SimulinkBlock block : system.getSubBlocks()) {
				MD5Digest hash = new MD5Digest(Digester.getMD5().digest(normalize(block).getBytes(StandardCharsets.UTF_8)));
				fragments.add(new SimulinkCloneFragment(hash, List.of(SimulinkElementBase.escapeName(block.getName()))));
			}
			cloneFragmentIndex.setValue(SimulinkCloneFragment.buildRawKey(uniformPath, system.getId()), fragments);
		}
	}

	/**
	 * Returns the structure of the block without its name and layout: its parameters, and the structure of its
	 * sub-blocks and the lines between them.
	 */
	private static String normalize(SimulinkBlock block) {
		StringBuilder result = new StringBuilder("{");
		for (String name : CollectionUtils.sort(block.getParameterNames())) {
			if (!LAYOUT_PARAMETERS.contains(name)) {
				result.append(name).append('=').append(block.getParameter(name)).append(';');
			}
		}
		List<String> contents = new ArrayList<>();
		for (SimulinkBlock subBlock : block.getSubBlocks()) {
			contents.add(subBlock.getName() + normalize(subBlock));
		}
		for (SimulinkLine line : block.getContainedLines()) {
			contents.add(line.toString().replace(block.getId() + "/", ""));
		}
		return result.append(CollectionUtils.sort(contents)).append('}').toString();
	}

	/** Stores the output data types and dimensions that the blocks of the model declare, by output port. */
	private void storeOutputs(String uniformPath, SimulinkModel model) throws StorageException {
		SimulinkResolvedDataTypes dataTypes = new SimulinkResolvedDataTypes();
		SimulinkResolvedDimensions dimensions = new SimulinkResolvedDimensions();
		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model, false, false)) {
			String dataType = SimulinkDataTypeUtils.getUnresolvedOutputDataType(block);
			String dimension = block.getParameter("PortDimensions");
			if (dimension == null) {
				dimension = block.getParameter("Dimensions");
			}
			for (SimulinkOutPort port : block.getOutPorts()) {
				if (dataType != null && !dataType.startsWith("Inherit:")) {
					dataTypes.put(port.getId(), dataType);
				}
				if (dimension != null && !"-1".equals(dimension)) {
					dimensions.put(port.getId(), dimension);
				}
			}
		}
		outputDataTypeIndex.setValue(uniformPath, dataTypes);
		dimensionalityIndex.setValue(uniformPath, dimensions);
	}

	/** Returns the paths of models among the given ones. */
	private static List<String> filterModels(List<String> uniformPaths) {
		return uniformPaths.stream().filter(SimulinkUtils::isSimulinkModelPath).toList();
	}
}
