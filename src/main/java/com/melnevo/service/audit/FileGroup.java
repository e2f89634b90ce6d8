package com.melnevo.service.audit;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * A class representing the result of the findFilesWithIdenticalContent service.
 */
@ExportToTypeScript
public class FileGroup {

	/**
	 * These JSON names are the serialized field names of the result sent to clients.
	 */
	@JsonProperty("name")
	private final String name;

	/**
	 * Package-private so the base service can sort it in place. getFiles returns this same mutable
	 * list.
	 */
	@JsonProperty("files")
	final List<CodeFileInfo> files = new ArrayList<>();

	/** Constructor. */
	public FileGroup(String name) {
		this.name = Objects.requireNonNull(name);
	}

	/** Adds a {@link CodeFileInfo}. */
	public void addFileInfo(CodeFileInfo fileInfo) {
		this.files.add(fileInfo);
	}

	/** Returns the name. */
	public String getName() {
		return name;
	}

	/** Returns the files. */
	public List<CodeFileInfo> getFiles() {
		return files;
	}
}
