package org.solmerio.lib.simulink.model.stateflow;

/**
 * A Stateflow state (also boxes and functions). Its name is the first identifier of its label. States may contain
 * nodes and transitions.
 */
public class StateflowState extends StateflowNodeBase {

	/** The parameter holding the label. */
	public static final String LABEL_STRING = "labelString";

	/** The parameter holding the type of the state. */
	public static final String TYPE = "type";

	/** The chart showing the contents of this state, created on demand. */
	private StateflowChart subViewer;

	/** Returns the label of the state. */
	public String getLabel() {
		return getParameter(LABEL_STRING);
	}

	@Override
	public String getName() {
		String label = getLabel();
		if (label == null) {
			return null;
		}
		// The name ends at the first character that cannot be part of a (dotted) identifier, e.g. "A/entry: x=1;"
		// or "f(x)" give "A" and "f".
		int end = 0;
		while (end < label.length()
				&& (Character.isJavaIdentifierPart(label.charAt(end)) || label.charAt(end) == '.')) {
			end++;
		}
		return label.substring(0, end);
	}

	/** Returns whether the state is shown as a sub-chart of its own. */
	public boolean isSubChart() {
		return "SUBCHART".equalsIgnoreCase(getParameter("superState"));
	}

	/** Returns whether the state is a MATLAB function. */
	public boolean isMatlabFunction() {
		return "1".equals(getParameter("eml.isEML")) || "EML_CHART".equalsIgnoreCase(getParameter(TYPE));
	}

	/** Returns the chart showing the contents of this state. */
	public StateflowChart getSubViewer() {
		if (subViewer == null) {
			subViewer = new StateflowChart(this);
		}
		return subViewer;
	}
}
