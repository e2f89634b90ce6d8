package org.solmerio.lib.simulink.builder;

import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.SimulinkObject;

/**
 * Builds data dictionary entries in a Simulink model. As different Simulink
 * file formats have different data dictionary objects, this builder is designed
 * in strategy pattern and implements File Format specific construction methods.
 */
class SimulinkModelDictionaryBuilder {

	/**
	 * true if the parsed model is saved as .slx
	 */
	private boolean isSlx;

	/**
	 * @param isSlx
	 *            true if the parsed model is saved as .slx
	 */
	public SimulinkModelDictionaryBuilder(boolean isSlx) {
		// The flag is fixed per builder, so one instance handles models of a single file format
		// only.
		this.isSlx = isSlx;
	}

	/**
	 * Build the dictionary of the parse model.
	 */
	public void buildParameters(SimulinkModel model, MDLSection modelSection) {

		// Only .slx models with an "MF0" section that holds a "System" section contribute objects;
		// in every other case the model is left unchanged.
		MDLSection systemSection = modelSection.getFirstSubSection("MF0");
		if (systemSection != null && isSlx) {
			MDLSection modelDictionary = systemSection.getFirstSubSection("System");
			if (modelDictionary == null) {
				return;
			}

			for (MDLSection section : modelDictionary.getSubSections("Parameter")) {
				SimulinkObject object = new SimulinkObject();

				// Only Name and type are copied; each Parameter section adds its own object, even
				// when names repeat.
				object.setParameter("Name", section.getParameter("Name"));
				object.setParameter("type", section.getParameter("type"));

				model.addObject(object);
			}
		} else {
			return;
		}
	}

}
