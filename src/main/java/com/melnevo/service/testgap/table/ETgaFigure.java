package com.melnevo.service.testgap.table;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Test Gap metrics and figures available in the tga metric table. Defines title, description and tooltip.
 */
@ExportToTypeScript
public enum ETgaFigure {
	/**
	 * The tooltip placeholders in braces are replaced by the caller. Constants are serialized by
	 * name as the figure of a value entry, so renaming one changes the API output.
	 */
	TEST_GAP_STATES("Test Gap", "Overview of all test gap states",
			"{red} untested additions, {orange} untested changes, {green} tested changes, {gray} no change"),
	NUMBER_OF_TEST_GAPS("# Test Gaps", "The number of test gaps", "{red} test gaps"),
	EXECUTION_STATES("Execution", "The parts of the system executed during the tests", "{green} executed, {gray} not executed"),
	TEST_GAP_CHURN("Churn", "The code churn", "{red} additions, {orange} changes");

	private final String displayName;
	private final String description;
	private final String tooltipTemplate;

	/**
	 * All three texts are fixed per constant and cannot change at runtime.
	 */
	private ETgaFigure(String displayName, String description, String tooltipTemplate) {
		this.displayName = displayName;
		this.description = description;
		this.tooltipTemplate = tooltipTemplate;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Returns the tooltip template which should be used to create a tooltip for the figure. Placeholders in {name}
	 * style are replaced by the corresponding values.
	 */
	public String getTooltipTemplate() {
		return tooltipTemplate;
	}
}
