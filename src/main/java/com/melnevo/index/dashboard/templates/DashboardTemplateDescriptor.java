package com.melnevo.index.dashboard.templates;

import org.solmerio.engine.commons.util.JsonUtils;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.melnevo.index.dashboard.DashboardDescriptor;

/**
 * A dashboard template: a dashboard whose widget layout holds the placeholders {@code <PROJECT>},
 * {@code <PROJECT_NAME>} and {@code <PATH>} instead of concrete projects and paths, from which dashboards are created.
 */
public class DashboardTemplateDescriptor extends DashboardDescriptor {

	/** Constructor. */
	@JsonCreator
	public DashboardTemplateDescriptor() {
		// Filled by Jackson or by the fields.
	}

	/** Copies the given template. */
	protected DashboardTemplateDescriptor(DashboardTemplateDescriptor template) {
		name = template.name;
		owner = template.owner;
		author = template.author;
		comment = template.comment;
		setDescriptor(template.getDescriptor());
		getAccessEntries().addAll(template.getAccessEntries());
	}

	/** Returns the widget layout as JSON text. */
	@JsonIgnore
	public String getDescriptorAsJson() {
		return JsonUtils.serializeToJSON(getDescriptor());
	}
}
