package com.melnevo.service.search.result;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Additional info for search results that includes information about the file. */
@ExportToTypeScript
public class FileResultInfo implements IResultInfo {

	/**
	 * The property name is shared by the field annotation and the creator parameter, so the JSON
	 * key stays the same both ways.
	 */
	private static final String PATH_PROPERTY = "path";

	/**
	 * The path to the file.
	 */
	@JsonProperty(PATH_PROPERTY)
	public final String path;

	/**
	 * Constructor.
	 *
	 * @param path
	 * 		the path to the file.
	 */
	@JsonCreator
	public FileResultInfo(@JsonProperty(PATH_PROPERTY) String path) {
		this.path = path;
	}
}
