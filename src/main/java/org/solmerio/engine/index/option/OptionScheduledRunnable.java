package org.solmerio.engine.index.option;

import java.lang.reflect.InvocationTargetException;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Base class for Runnables that are executed on a defined schedule and configurable via an option.
 *
 * @see OptionScheduledTriggerBase
 * @see Timer
 * @see TimerTask
 */
public abstract class OptionScheduledRunnable implements Runnable {

	/** {@link IndexLayer} in which the triggering option was changed. */
	private IndexLayer indexLayer;

	/** Opaque name of the {@link Parameter} that changed. */
	private String optionName;

	/** Initializes this runnable with the given arguments. */
	/* package */ void init(IndexLayer indexLayer, String optionName) {
		// Called only by createInstance, directly after construction, so the getters see non-null
		// values in run().
		CCSMAssert.isNotNull(indexLayer, () -> String.format("Expected \"%s\" to be not null", "indexLayer"));
		CCSMAssert.isNotNull(optionName, () -> String.format("Expected \"%s\" to be not null", "optionName"));
		this.indexLayer = indexLayer;
		this.optionName = optionName;
	}

	/** Returns the {@link IndexLayer} in which the triggering option was set. */
	protected final IndexLayer getIndexLayer() {
		return indexLayer;
	}

	/** Returns the opaque ID of the {@link Parameter} that changed. */
	protected final String getOptionName() {
		return optionName;
	}

	/** Returns the option class that triggers this schedule. */
	protected final <T extends IOption> T getTriggeringOption(Class<T> optionClass) throws StorageException {
		// A missing option fails the assertion instead of returning null.
		return IOption.getServerOptionForName(optionClass, optionName, indexLayer)
				.orElseGet(() -> CCSMAssert.fail("Triggering option not found!"));
	}

	/**
	 * Creates an instance of the given class. The class must have a public empty constructor which will be used to
	 * instantiate the object.
	 */
	public static <T extends OptionScheduledRunnable> T createInstance(Class<T> runnableClass, String optionName,
			IndexLayer indexLayer) throws NoSuchMethodException, InvocationTargetException, InstantiationException,
			IllegalAccessException {
		CCSMAssert.isNotNull(runnableClass, () -> String.format("Expected \"%s\" to be not null", "runnableClass"));
		CCSMAssert.isNotNull(optionName, () -> String.format("Expected \"%s\" to be not null", "optionName"));
		CCSMAssert.isNotNull(indexLayer, () -> String.format("Expected \"%s\" to be not null", "indexLayer"));

		// Subclasses need a public no-argument constructor. Reflection exceptions propagate to the
		// caller unchanged.
		T instance = runnableClass.getConstructor().newInstance();
		// The runnable is initialized before it is handed out, so no caller can see it without a
		// layer and option name.
		instance.init(indexLayer, optionName);
		return instance;
	}

}
