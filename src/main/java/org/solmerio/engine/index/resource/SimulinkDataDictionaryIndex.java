package org.solmerio.engine.index.resource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.simulink.builder.ISimulinkDataDictionaryEntry;
import org.solmerio.lib.simulink.builder.SimulinkBus;
import org.solmerio.lib.simulink.builder.SimulinkDataDictionary;

/**
 * Index of the Simulink data dictionaries of a project: each dictionary by its uniform path, and the signals of each
 * bus type defined in them by the name of the bus.
 */
@Index(name = SimulinkDataDictionaryIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED,
		EStorageOption.BRANCHED }, valueClasses = { SimulinkDataDictionary.class, ArrayList.class })
public class SimulinkDataDictionaryIndex extends IndexBase implements IProjectIndex {

	/** Name of this index */
	public static final String INDEX_NAME = "simulink-data-dictionary";

	/** Prefix of the keys of the dictionaries. */
	private static final String DICTIONARY_KEY_PREFIX = "dictionary:";

	/** Prefix of the keys of the bus signals. */
	private static final String BUS_KEY_PREFIX = "bus:";

	/** Constructor. */
	public SimulinkDataDictionaryIndex(IStore store) {
		super(store);
	}

	/** Returns the data dictionary stored under the uniform path or <code>null</code>. */
	public @Nullable SimulinkDataDictionary getDataDictionaryByUniformPath(String uniformPath)
			throws StorageException {
		byte[] value = store.getWithString(DICTIONARY_KEY_PREFIX + uniformPath);
		if (value == null) {
			return null;
		}
		return StorageUtils.deserialize(value);
	}

	/**
	 * Stores the data dictionary under its uniform path and the signals of its buses by the names of the buses,
	 * replacing the dictionary stored there before and its buses.
	 */
	public void setDataDictionary(SimulinkDataDictionary dictionary) throws StorageException {
		removeDataDictionaries(List.of(dictionary.getUniformPath()));
		store.putWithString(DICTIONARY_KEY_PREFIX + dictionary.getUniformPath(), StorageUtils.serialize(dictionary));
		for (ISimulinkDataDictionaryEntry entry : dictionary.getEntries()) {
			if (entry instanceof SimulinkBus bus) {
				ArrayList<ShallowSimulinkBusElement> signals = new ArrayList<>();
				bus.getElementNames().forEach(signalName -> signals.add(new ShallowSimulinkBusElement(signalName)));
				store.putWithString(BUS_KEY_PREFIX + bus.getName(), StorageUtils.serialize(signals));
			}
		}
	}

	/** Removes the data dictionaries stored under the uniform paths and the signals of their buses. */
	public void removeDataDictionaries(List<String> uniformPaths) throws StorageException {
		for (String uniformPath : uniformPaths) {
			SimulinkDataDictionary dictionary = getDataDictionaryByUniformPath(uniformPath);
			if (dictionary == null) {
				continue;
			}
			for (ISimulinkDataDictionaryEntry entry : dictionary.getEntries()) {
				if (entry instanceof SimulinkBus) {
					store.removeWithString(BUS_KEY_PREFIX + entry.getName());
				}
			}
			store.removeWithString(DICTIONARY_KEY_PREFIX + uniformPath);
		}
	}

	/** Returns the signals of the bus with the name or <code>null</code> if no such bus is defined. */
	public @Nullable List<ShallowSimulinkBusElement> getSignalsOnBus(String busName) throws StorageException {
		byte[] value = store.getWithString(BUS_KEY_PREFIX + busName);
		if (value == null) {
			return null;
		}
		return StorageUtils.deserialize(value);
	}

	/** A signal of a bus, identified by its name. */
	public static class ShallowSimulinkBusElement implements Serializable {

		private static final long serialVersionUID = 1L;

		/** The name of the signal. */
		private final String name;

		/** Constructor. */
		public ShallowSimulinkBusElement(String name) {
			this.name = name;
		}

		/** Returns the name of the signal. */
		public String getName() {
			return name;
		}

		@Override
		public boolean equals(Object other) {
			return other instanceof ShallowSimulinkBusElement element && Objects.equals(name, element.name);
		}

		@Override
		public int hashCode() {
			return Objects.hashCode(name);
		}

		@Override
		public String toString() {
			return name;
		}
	}
}
