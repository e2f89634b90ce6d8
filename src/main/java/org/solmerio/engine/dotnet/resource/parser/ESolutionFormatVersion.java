package org.solmerio.engine.dotnet.resource.parser;

import org.w3c.dom.Element;

/**
 * The formats of the MSBuild project files referenced by Visual Studio solutions. Legacy projects list their source
 * files in Compile items; SDK-style projects include all source files below their folder unless told otherwise.
 */
public enum ESolutionFormatVersion {

	/** Legacy project format (MSBuild namespace, ToolsVersion), listing each source file. */
	LEGACY,

	/** SDK-style project format (Sdk attribute or element), including the sources below its folder. */
	SDK_STYLE;

	/** The MSBuild namespace of legacy project files. */
	private static final String MSBUILD_NAMESPACE = "http://schemas.microsoft.com/developer/msbuild/2003";

	/** Determines the format of the project file with the given root element. */
	public static ESolutionFormatVersion determine(Element projectRoot) throws UnsupportedFormatException {
		if (!"Project".equals(projectRoot.getLocalName() == null ? projectRoot.getTagName()
				: projectRoot.getLocalName())) {
			throw new UnsupportedFormatException("Root element is " + projectRoot.getTagName() + ", not Project");
		}
		if (!projectRoot.getAttribute("Sdk").isEmpty()
				|| projectRoot.getElementsByTagName("Sdk").getLength() > 0) {
			return SDK_STYLE;
		}
		if (MSBUILD_NAMESPACE.equals(projectRoot.getNamespaceURI()) || !projectRoot.getAttribute("ToolsVersion").isEmpty()) {
			return LEGACY;
		}
		throw new UnsupportedFormatException("Neither an SDK-style nor a legacy MSBuild project");
	}

	/** Thrown if a project file has a format that is not supported. */
	public static class UnsupportedFormatException extends Exception {

		/** Serialization id. */
		private static final long serialVersionUID = 1;

		/** Constructor. */
		public UnsupportedFormatException(String message) {
			super(message);
		}
	}
}
