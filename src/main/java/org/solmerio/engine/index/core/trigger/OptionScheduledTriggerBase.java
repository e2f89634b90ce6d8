package org.solmerio.engine.index.core.trigger;

import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Base class for maintenance triggers scheduled by options.
 */
public abstract class OptionScheduledTriggerBase extends MaintenanceTriggerBase {

	/** Get the option that is responsible to trigger this job. */
	protected final <T extends IOption> T getTriggeringOption(Class<T> optionClass)
			throws StorageException {
		// getOptionName asserts the trigger was scheduled by an option. The option lookup
		// therefore never runs with a null name.
		String optionName = getOptionName();
		return IOption.getServerOptionForName(optionClass, optionName, indexLayer)
				.orElseGet(() -> CCSMAssert.fail("Triggering option not found!"));
	}

	/**
	 * Returns the name of option that is responsible to trigger this job, or
	 * asserts that job was not triggered by an option.
	 */
	protected final String getOptionName() {
		String optionName = jobDescriptor.getParameter();
		CCSMAssert.isTrue(optionName != null, "Trigger was not scheduled by an option!");
		return optionName;
	}

	@Override
	public boolean isPeriodic() {
		// Option-scheduled triggers are always periodic. This overrides the annotation check
		// inherited from MaintenanceTriggerBase.
		return true;
	}

}
