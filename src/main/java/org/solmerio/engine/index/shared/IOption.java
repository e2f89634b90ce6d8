package org.solmerio.engine.index.shared;

import java.io.Serializable;
import java.util.Optional;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.option.OptionRegistryBase;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.run.InstanceConfiguration;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * An option that can be stored in an option index. Used in combination with the
 * {@link OptionRegistryBase}.
 */
@IndexValueClass(containedInBackup = true)
public interface IOption extends Serializable {

	/**
	 * Validates the option before it is allowed to be set. Returns the validation message or null if
	 * the option is valid.
	 */
	String validate(IStorageInfo indexStorageInfo, InstanceConfiguration config) throws StorageException;

	/**
	 * Hook to integrate values of an already existing option into this option. Does nothing by
	 * default.
	 */
	default void integrateExistingOption(IOption existingOption) {
		/* no-op */
	}

	/**
	 * Returns an instance of the {@link IOption} with the specified name from the {@link ServerOptionIndex}.
	 * Empty, if no such option is found.
	 */
	static <T extends IOption> Optional<T> getServerOptionForName(Class<T> optionClass, String optionName,
			IndexLayer indexLayer)
			throws StorageException {

		// The name must be non-null before it is split. The message supplier is only evaluated
		// when the assertion fails.
		CCSMAssert.isNotNull(optionName, () -> String.format("Expected \"%s\" to be not null", "optionName"));
		ServerOptionIndex optionIndex = indexLayer.openGlobalIndex(ServerOptionIndex.class);
		// A name may carry a selector. It is split into the option name and the selector, which
		// are looked up as separate keys under the "server" scope.
		Pair<String, String> optionNameAndSelector = OptionRegistryBase.extractOptionNameAndSelector(optionName);
		T option = ServerOptionRegistry.getInstance().getOption("server",
				optionNameAndSelector.getFirst(),
				optionNameAndSelector.getSecond(),
				optionClass,
				optionIndex);

		// The registry returns null for an unknown option, and that becomes an empty Optional
		// rather than an exception.
		return Optional.ofNullable(option);
	}

	/**
	 * Stores the given {@link IOption} under the specified name in the {@link ServerOptionIndex}.
	 */
	static void setServerOptionForName(String optionName, IOption option, IndexLayer indexLayer)
			throws StorageException {
		ServerOptionIndex optionIndex = indexLayer.openGlobalIndex(ServerOptionIndex.class);
		// This split matches getServerOptionForName, so an option stored under a name is found
		// again by the getter with the same name.
		Pair<String, String> optionNameAndSelector = OptionRegistryBase.extractOptionNameAndSelector(optionName);
		ServerOptionRegistry.getInstance().putOption("server",
				optionNameAndSelector.getFirst(),
				optionNameAndSelector.getSecond(),
				option,
				optionIndex);
	}

	/**
	 * Can be used to execute additional actions after an option has been modified. Does nothing by
	 * default.
	 */
	default void executedActionsAfterModification(IndexLayer indexLayer) throws StorageException {
		/* no-op */
	}
}
