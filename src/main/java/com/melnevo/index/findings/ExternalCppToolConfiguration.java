package com.melnevo.index.findings;

import java.util.Map;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.ToolConfigurationBase;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;

/**
 * The checks of an external C/C++ analysis tool (clang-tidy, cppcheck), listed with their groups and options in the
 * files "&lt;tool&gt;-mappings.tsv" and "&lt;tool&gt;-options.tsv" beside this class, and the analysis step that runs
 * the tool with the checks the profile enables (see {@link ExternalCppToolSynchronizerBase}).
 */
public class ExternalCppToolConfiguration extends ToolConfigurationBase {

	/** The checks that run on C files: all but the checks of C++ idioms. */
	private static final String ENABLED_CHECKS_FOR_C_REGEX = "(?!modernize-|cppcoreguidelines-).*";

	/** The analysis step that runs the tool. */
	private final Class<? extends ExternalCppToolSynchronizerBase> synchronizer;

	/**
	 * Constructor reading the checks (and options, if the tool has an options file) of the files with the prefix; the
	 * findings of the tool's runner have the given category.
	 */
	public ExternalCppToolConfiguration(EAnalysisTool tool, String categoryName, String fileNamePrefix,
			@Nullable String optionsFile, Class<? extends ExternalCppToolSynchronizerBase> synchronizer)
			throws ProjectConfigurationException {
		super(tool, categoryName, "", fileNamePrefix + "-mappings.tsv", optionsFile, "");
		this.synchronizer = synchronizer;
	}

	/** The description of a check names the tool and the check. */
	@Override
	protected String getDescription(String ruleId, String descriptionPath) {
		return "Finding of the " + tool.getReadableName() + " check " + ruleId + ".";
	}

	/**
	 * Adds the findings of the tool and the analysis step with the enabled checks ("checks"), the check options
	 * ("check-options", each "name,value") and the checks enabled for C ("enabled-checks-for-c-regex").
	 */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		super.configureProject(proxy);
		TriggerBuilder trigger = new TriggerBuilder(synchronizer, ETriggerConcurrency.PARALLEL);
		trigger.addBlockParameters("checks", getActiveFindingGroupNames());
		for (Map.Entry<String, Object> option : valueByOptionsId.entrySet()) {
			trigger.addBlockParameter("check-options", option.getKey() + "," + option.getValue());
		}
		trigger.addBlockParameter("enabled-checks-for-c-regex", ENABLED_CHECKS_FOR_C_REGEX);
		proxy.createTrigger(trigger);
	}
}
