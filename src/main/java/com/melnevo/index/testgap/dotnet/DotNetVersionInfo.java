package com.melnevo.index.testgap.dotnet;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

import com.fasterxml.jackson.annotation.JsonProperty;

/** A .NET program version and the commit of its debug info. */
@ExportToTypeScript
public class DotNetVersionInfo {

	/** The version name. */
	@JsonProperty("version")
	private final String version;

	/** The commit. */
	@JsonProperty("commit")
	private final CommitDescriptor commit;

	/** Constructor. */
	public DotNetVersionInfo(String version, CommitDescriptor commit) {
		this.version = version;
		this.commit = commit;
	}
}
