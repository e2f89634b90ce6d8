package com.melnevo.service.audit;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Query parameters of the redundant literal services. */
public class RedundantLiteralQueryOptions {

	/** The path the literals are searched in. */
	@QueryParam("uniform-path")
	@Parameter(description = "The uniform path to retrieve the redundant literals for.", allowEmptyValue = true)
	private UniformPath uniformPath;

	/** Literals must match this. */
	@QueryParam("include-regex")
	@DefaultValue(".*")
	@Parameter(description = "Only literals matching this regular expression are returned.")
	private String includeRegex = ".*";

	/** Literals must not match this (if given). */
	@QueryParam("exclude-regex")
	@Parameter(description = "Literals matching this regular expression are not returned.")
	private String excludeRegex;

	/** The minimal number of occurrences of a literal. */
	@QueryParam("min-occurrences")
	@DefaultValue("2")
	@Parameter(description = "The minimal number of occurrences of a returned literal.")
	private int minOccurrences = 2;

	/** The minimal length of a literal, without its quotes. */
	@QueryParam("min-literal-size")
	@DefaultValue("0")
	@Parameter(description = "The minimal length of a returned literal, without its quotes.")
	private int minLiteralSize;

	/** Whether only literals whose occurrences all lie within the path are returned. */
	@QueryParam("local-scope-metric")
	@DefaultValue("false")
	@Parameter(description = "If true, only literals that occur in the given path alone are returned; otherwise those that occur in it at all.")
	private boolean localScopeMetric;

	/** Returns the path (the root if none is given). */
	public UniformPath getPath() {
		if (uniformPath == null) {
			return UniformPath.of();
		}
		return uniformPath;
	}

	/** Returns the compiled include pattern. */
	public Pattern getIncludeRegex() throws BadRequestException {
		return compile(StringUtils.isEmpty(includeRegex) ? ".*" : includeRegex);
	}

	/** Returns the compiled exclude pattern or null if none is given. */
	public @Nullable Pattern getExcludeRegex() throws BadRequestException {
		if (StringUtils.isEmpty(excludeRegex)) {
			return null;
		}
		return compile(excludeRegex);
	}

	/** Returns the minimal number of occurrences. */
	public int getMinOccurrences() {
		return minOccurrences;
	}

	/** Returns the minimal literal size. */
	public int getMinLiteralSize() {
		return minLiteralSize;
	}

	/** Whether only literals within the path are returned. */
	public boolean isLocalScopeMetric() {
		return localScopeMetric;
	}

	/** Compiles the pattern. */
	private static Pattern compile(String regex) throws BadRequestException {
		try {
			return Pattern.compile(regex);
		} catch (PatternSyntaxException e) {
			throw new BadRequestException("Could not compile submitted regex: " + e.getMessage(), e);
		}
	}
}
