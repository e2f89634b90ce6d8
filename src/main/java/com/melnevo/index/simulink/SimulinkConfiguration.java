package com.melnevo.index.simulink;

import com.melnevo.index.simulink.clones.SimulinkCloneFragmentIndex;
import com.melnevo.index.simulink.signal_type.SimulinkOutputDataTypeIndex;
import com.melnevo.index.simulink.signal_type.dimensions.SimulinkDimensionalityIndex;
import com.melnevo.index.simulink.tracing.DerivedTestCoverageIndex;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.resource.SimulinkSignalLabelIndex;

/**
 * Configures the indexes of every project that the Simulink services read beside the models: the propagated signal
 * labels, the clone fragments of the model comparison, the test coverage derived for model elements and the output
 * data types and dimensions; and the triggers that parse the data dictionaries and the models.
 */
public class SimulinkConfiguration extends AnalysisConfigurationBase {

	/** Constructor. */
	public SimulinkConfiguration() {
		autoExpose();
	}

	/** Creates the indexes. */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		proxy.createProjectIndex(SimulinkSignalLabelIndex.class);
		proxy.createProjectIndex(SimulinkCloneFragmentIndex.class);
		proxy.createProjectIndex(DerivedTestCoverageIndex.class);
		proxy.createProjectIndex(SimulinkOutputDataTypeIndex.class);
		proxy.createProjectIndex(SimulinkDimensionalityIndex.class);
		proxy.createTrigger(
				new TriggerBuilder(SimulinkDataDictionarySynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED));
		proxy.createTrigger(new TriggerBuilder(SimulinkModelSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED));
	}

	/** Every project may hold Simulink models. */
	@Override
	public boolean isCoreConfiguration() {
		return true;
	}

	/** Registers itself regardless of the given languages and tools. */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		template.registerConfiguration(this);
	}
}
