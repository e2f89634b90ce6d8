package org.solmerio.engine.index.configuration.instance;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

/** CodeScope representation for parsing. */
public class CodeScope implements Serializable {

	/**
	 * Bump this if serialized fields change incompatibly; Java deserialization rejects streams
	 * written with another value.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * These constants are the JSON keys, shared by the annotations below, so renaming one changes
	 * the accepted format.
	 */
	private static final String NAME_PROPERTY = "name";
	private static final String PATH_INCLUDES_PROPERTY = "pathIncludes";
	private static final String PATH_EXCLUDES_PROPERTY = "pathExcludes";
	private static final String CONTENT_INCLUDES_PROPERTY = "contentIncludes";
	private static final String CONTENT_EXCLUDES_PROPERTY = "contentExcludes";
	private static final String PROFILE_PROPERTY = "profile";
	private static final String EMBEDDED_PROFILE_PROPERTY = "embeddedProfile";
	private static final String TGA_ENABLED_PROPERTY = "tgaEnabled";
	private static final String VOTING_ENABLED_PROPERTY = "votingEnabled";
	private static final String LOC_INCLUSION_PROPERTY = "includedInLocCalculation";

	/** The name of the code scope. This is required! */
	@JsonProperty(NAME_PROPERTY)
	private String name;

	/**
	 * A list of paths (file path system) that will be included in the analysis.
	 */
	@JsonProperty(PATH_INCLUDES_PROPERTY)
	private List<String> pathIncludes;

	/**
	 * A list of paths (file path system) that should be excluded from the
	 * analysis.
	 */
	@JsonProperty(PATH_EXCLUDES_PROPERTY)
	private List<String> pathExcludes;

	/**
	 * A list of paths (uniform path) that will be included in the analysis.
	 */
	@JsonProperty(CONTENT_INCLUDES_PROPERTY)
	private List<String> contentIncludes;

	/**
	 * A list of paths (uniform path) that should be excluded from the analysis.
	 */
	@JsonProperty(CONTENT_EXCLUDES_PROPERTY)
	private List<String> contentExcludes;

	/**
	 * The identifier of the analysis profile associated with this code scope.
	 * Required if embedded profile not set!
	 */
	@JsonProperty(PROFILE_PROPERTY)
	private String profile;

	/**
	 * The embedded analysis profile associated with this code scope. Required
	 * if profile identifier not set!
	 */
	@JsonProperty(EMBEDDED_PROFILE_PROPERTY)
	private AnalysisProfile embeddedProfile;

	/**
	 * Flag that can be set to <code>false</code> in order to disable TGA
	 * for a code scope. It is <code>true</code> by default.
	 */
	@JsonProperty(TGA_ENABLED_PROPERTY)
	private boolean tgaEnabled = true;

	/**
	 * Flag that can be set to <code>false</code> in order to disable Voting
	 * mechanism for a code scope. It is <code>true</code> by default.
	 */
	@JsonProperty(VOTING_ENABLED_PROPERTY)
	private boolean votingEnabled = true;

	/**
	 * Flag that can be set to <code>false</code> in order to exclude the code
	 * of a code scope from LOC calculation. It is <code>true</code> by default.
	 */
	@JsonProperty(LOC_INCLUSION_PROPERTY)
	private boolean includedInLocCalculation = true;

	/**
	 * Jackson fills the fields after this constructor, so the three flags stay true whenever their
	 * key is missing from the JSON.
	 */
	@JsonCreator
	public CodeScope() {
	}

	/**
	 * Creates a code scope with the given profileIdentifier, name and
	 * includes/excludes.
	 */
	private CodeScope(String profileIdentifier, String name, List<String> pathIncludes, List<String> pathExcludes,
			List<String> contentIncludes, List<String> contentExcludes) {
		// The lists are stored as given and not copied, so later changes by the caller show
		// through the getters.
		this.profile = profileIdentifier;
		this.name = name;
		this.pathIncludes = pathIncludes;
		this.pathExcludes = pathExcludes;
		this.contentIncludes = contentIncludes;
		this.contentExcludes = contentExcludes;
	}

	/**
	 * Creates a new mock code scope that uses the given profile and includes
	 * all code resources.
	 */
	public static CodeScope getCatchAllCodeScope(String profileIdentifier) {
		// Empty lists rather than null ones, so callers can iterate the includes and excludes
		// without null checks.
		return new CodeScope(profileIdentifier, "mock-code-scope", Collections.emptyList(), Collections.emptyList(),
				Collections.emptyList(), Collections.emptyList());
	}

	/** Returns the name of the code scope. */
	public String getName() {
		return name;
	}

	/** Sets the embedded profile. */
	public void setEmbeddedProfile(AnalysisProfile embeddedProfile) {
		this.embeddedProfile = embeddedProfile;
	}

	/** Returns the embedded analysis profile. */
	public AnalysisProfile getEmbeddedProfile() {
		// Per the field contracts, either this or the profile identifier is expected to be set.
		return embeddedProfile;
	}

	/** Sets the identifier of the analysis profile. */
	public void setProfile(String profileIdentifier) {
		profile = profileIdentifier;
	}

	/** Returns the identifier of the analysis profile. */
	public String getProfile() {
		return profile;
	}

	/** Returns the path includes (see {@link #pathIncludes}). */
	public List<String> getPathIncludes() {
		// Returns the stored list itself; for a deserialized scope it is null when the key was
		// absent.
		return pathIncludes;
	}

	/** Returns the path excludes (see {@link #pathExcludes}). */
	public List<String> getPathExcludes() {
		return pathExcludes;
	}

	/** Returns the content excludes (see {@link #contentExcludes}). */
	public List<String> getContentExcludes() {
		return contentExcludes;
	}

	/** Returns the content includes (see {@link #contentIncludes}). */
	public List<String> getContentIncludes() {
		return contentIncludes;
	}

	/**
	 * Returns whether TGA is enabled (see {@link #tgaEnabled}).
	 */
	public Boolean isTgaEnabled() {
		// Boxes the primitive field, so the result is never null.
		return tgaEnabled;
	}

	/**
	 * Returns whether the Voting mechanism is enabled (see
	 * {@link #votingEnabled}).
	 */
	public Boolean isVotingEnabled() {
		return votingEnabled;
	}

	/**
	 * Returns whether code in this scope is included in LOC calculation (see
	 * {@link #includedInLocCalculation})
	 */
	public Boolean isIncludedInLocCalculation() {
		return includedInLocCalculation;
	}

}
