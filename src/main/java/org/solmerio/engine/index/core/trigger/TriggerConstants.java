package org.solmerio.engine.index.core.trigger;

/** Constants used to identify parts in trigger texts. */
public class TriggerConstants {

	/**
	 * Let us assume scheduling parameter <code>PARAM_NAME</code> and value <code>param_value</code>. Defining such a
	 * parameter in a processor trigger block requires the following line:
	 * 
	 * <pre>
	 * #!scheduling: PARAM_NAME = param_value
	 * </pre>
	 * 
	 * See {@link ESchedulingParameter} for a list of scheduling parameters used inside the trigger block of a processor
	 * trigger.
	 */
	public static final String SCHEDULING_PARAMETER_PREFIX = "#!scheduling:";

	/**
	 * Lines of the format <code>#!rename:IndexToRename=RenamedIndex</code> define that the index
	 * <code>IndexToRename</code> is renamed to <code>RenamedIndex</code> in the current trigger.
	 */
	public static final String INDEX_RENAME_PREFIX = "#!rename:";

	/**
	 * Lines of the format <code>#!hide:IndexName</code> mark the index <code>IndexName</code> as hidden in the current
	 * trigger.
	 */
	public static final String INDEX_HIDE_PREFIX = "#!hide:";
}
