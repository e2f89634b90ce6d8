package org.solmerio.lib.simulink.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.solmerio.lib.simulink.builder.ISimulinkDataDictionaryEntry;
import org.solmerio.lib.simulink.builder.SimulinkDataDictionary;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkConstants;

/** Helpers for Simulink models and files. */
public class SimulinkUtils {

	/** Returns whether the path is the path of a Simulink model (.mdl or .slx). */
	public static boolean isSimulinkModelPath(String uniformPath) {
		String lowerCasePath = uniformPath.toLowerCase(Locale.ROOT);
		return lowerCasePath.endsWith(".mdl") || lowerCasePath.endsWith(".slx");
	}

	/** Returns whether the path is the path of a Simulink model saved in the zipped XML format (.slx). */
	public static boolean isSlxPath(String uniformPath) {
		return uniformPath.toLowerCase(Locale.ROOT).endsWith(".slx");
	}

	/** Returns whether the path is the path of a Simulink data dictionary (.sldd). */
	public static boolean isSimulinkDataDictionary(String uniformPath) {
		return uniformPath.toLowerCase(Locale.ROOT).endsWith(".sldd");
	}

	/** Returns whether the block is an Inport block. */
	public static boolean isInport(SimulinkBlock block) {
		return block.isOfType(SimulinkConstants.BlockType.INPORT);
	}

	/**
	 * Lists the blocks below the given one depth first (each block before its sub-blocks).
	 *
	 * @param includeRoot
	 *            whether the given block itself is listed first
	 * @param sortByName
	 *            whether the sub-blocks of a block are visited in the order of their names instead of the order of
	 *            the model file
	 */
	public static List<SimulinkBlock> listBlocksDepthFirst(SimulinkBlock root, boolean includeRoot,
			boolean sortByName) {
		List<SimulinkBlock> result = new ArrayList<>();
		if (includeRoot) {
			result.add(root);
		}
		appendSubBlocksDepthFirst(root, sortByName, result);
		return result;
	}

	/** Appends the sub-blocks of the block depth first. */
	private static void appendSubBlocksDepthFirst(SimulinkBlock block, boolean sortByName,
			List<SimulinkBlock> result) {
		List<SimulinkBlock> subBlocks = new ArrayList<>(block.getSubBlocks());
		if (sortByName) {
			subBlocks.sort(Comparator.comparing(SimulinkBlock::getName));
		}
		for (SimulinkBlock subBlock : subBlocks) {
			result.add(subBlock);
			appendSubBlocksDepthFirst(subBlock, sortByName, result);
		}
	}

	/**
	 * Returns the first entry of the given class with the given name in the dictionaries, searched in the order of the
	 * list.
	 */
	public static <T extends ISimulinkDataDictionaryEntry> Optional<T> findDataDictionaryEntry(
			List<SimulinkDataDictionary> dictionaries, String name, Class<T> entryClass) {
		for (SimulinkDataDictionary dictionary : dictionaries) {
			for (ISimulinkDataDictionaryEntry entry : dictionary.getEntries()) {
				if (entryClass.isInstance(entry) && name.equals(entry.getName())) {
					return Optional.of(entryClass.cast(entry));
				}
			}
		}
		return Optional.empty();
	}
}
