package com.melnevo.index.report.parser;

/** A report parser that matches the paths of a report only against the project files below a prefix. */
public interface IPathPrefixedReportParser extends IReportParser {

	/** Sets the path prefix. */
	void setPathPrefix(String pathPrefix);
}
