package org.solmerio.engine.service.shared.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** The external analysis data of one upload, imported together into a session. */
public class ExternalAnalysisImportInfos implements Serializable {

	/** Version of serialized instances of this class. */
	private static final long serialVersionUID = 1;

	/** The data to import. */
	@JsonProperty("infos")
	private final List<ExternalAnalysisImportInfo<?>> infos;

	/** Creates an empty instance. */
	public ExternalAnalysisImportInfos() {
		this(new ArrayList<>());
	}

	/** Constructor. */
	@JsonCreator
	public ExternalAnalysisImportInfos(@JsonProperty("infos") List<? extends ExternalAnalysisImportInfo<?>> infos) {
		this.infos = new ArrayList<>(infos);
	}

	/** Adds data to import. */
	public void addInfo(ExternalAnalysisImportInfo<?> info) {
		infos.add(info);
	}

	/** @see #infos */
	public List<ExternalAnalysisImportInfo<?>> getInfos() {
		return infos;
	}
}
