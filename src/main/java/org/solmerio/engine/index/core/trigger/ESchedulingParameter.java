package org.solmerio.engine.index.core.trigger;

/**
 * This enum lists optional parameters/attributes which may be assigned to
 * triggers.
 */
public enum ESchedulingParameter {

	/**
	 * The maximum size of an internal delta created by this trigger. See
	 * {@link AnalysisTrigger#getMaxOutputDeltaSize()} for details.
	 */
	MAX_DELTA_SIZE("maxDeltaSize"),

	/**
	 * If specified the trigger is to be scheduled periodically in the given
	 * number of seconds. See {@link ITrigger#isPeriodic()} for details.
	 * <p>
	 * 
	 * Also, see {@link #WARM_UP_ITERATIONS}
	 */
	PERIOD_SECONDS("periodSeconds"),

	/**
	 * Sets the number of warm-up iterations for this trigger. During these
	 * executions of the trigger, the period is set to 1 sec.
	 */
	WARM_UP_ITERATIONS("warmup"),

	/**
	 * Configures the concurrency mode of the trigger. See
	 * {@link ETriggerConcurrency} for details.
	 */
	CONCURRENCY("concurrency"),

	/**
	 * Configures the expected cost of this trigger. See
	 * {@link ETriggerCost} for details.
	 */
	COST("cost"),

	/**
	 * If specified all triggers of this type (named repos) to be triggered
	 * before triggering again the dependencies.
	 * <p>
	 * 
	 * See {@link ITrigger#isRunToExhaustion()} for details.
	 */
	RUN_TO_EXHAUSTION("runToExhaustion"),

	/** If specified the trigger is a low prio trigger. */
	LOW_PRIO("lowPrio"),

	/**
	 * If true (default) the trigger is cancelable by other triggers if not
	 * currently running and no longer required.
	 */
	CANCELABLE("cancelable");

	/** The parameter name */
	private final String parameterName;

	/** Constructor **/
	private ESchedulingParameter(String parameterName) {
		// This name is the key used in trigger parameter maps, e.g. "warmup", not the constant
		// name.
		this.parameterName = parameterName;
	}

	/** Return the parameter name of this parameter */
	public String getParameterName() {
		return parameterName;
	}

	/** Returns the parameter for the given name */
	public static ESchedulingParameter getParameter(String parameterName) {
		// Lookup is an exact, case-sensitive linear scan over the parameter names. An unknown or
		// null name yields null, which callers must handle; AnalysisTrigger turns it into a
		// TriggerCompilationException.
		for (ESchedulingParameter value : ESchedulingParameter.values()) {
			if (value.parameterName.equals(parameterName))
				return value;
		}
		return null;
	}
}
