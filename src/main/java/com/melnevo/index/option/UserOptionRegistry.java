package com.melnevo.index.option;

import org.solmerio.engine.index.option.EOptionType;
import org.solmerio.engine.index.option.OptionRegistryBase;

/**
 * Registry of the user options. This is a singleton.
 */
public class UserOptionRegistry extends OptionRegistryBase {

	/** The singleton instance. */
	private static UserOptionRegistry instance;

	/** Constructor. Use {@link #getInstance()}. */
	private UserOptionRegistry() {
		super(EOptionType.USER);
	}

	/** Returns the singleton instance of the user option registry. */
	public static synchronized UserOptionRegistry getInstance() {
		if (instance == null) {
			instance = new UserOptionRegistry();
		}
		return instance;
	}
}
