package com.melnevo.index.option;

import org.solmerio.engine.index.option.EOptionType;
import org.solmerio.engine.index.option.OptionRegistryBase;

/**
 * Registry of the project options. This is a singleton.
 */
public class ProjectOptionRegistry extends OptionRegistryBase {

	/** The singleton instance. */
	private static ProjectOptionRegistry instance;

	/** Constructor. Use {@link #getInstance()}. */
	private ProjectOptionRegistry() {
		super(EOptionType.PROJECT);
	}

	/** Returns the singleton instance of the project option registry. */
	public static synchronized ProjectOptionRegistry getInstance() {
		if (instance == null) {
			instance = new ProjectOptionRegistry();
		}
		return instance;
	}
}
