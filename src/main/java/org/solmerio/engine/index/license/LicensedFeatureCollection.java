package org.solmerio.engine.index.license;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The features of one kind (e.g. languages) that a license grants, read from a comma separated list of the names of
 * the feature enum's constants.
 */
public class LicensedFeatureCollection<E extends Enum<E>> {

	/** The licensed features. */
	@JsonProperty("features")
	private final List<E> features;

	/**
	 * Parses the comma separated feature names. Names that are no constant of the enum are skipped and reported in
	 * the errors, prefixed with the readable name of the feature kind.
	 */
	public LicensedFeatureCollection(String featureTypeName, String featuresAsString, Class<E> featureClass,
			List<String> errors) {
		features = new ArrayList<>();
		for (String name : featuresAsString.split(",")) {
			name = name.trim();
			if (name.isEmpty()) {
				continue;
			}
			E feature = parse(name, featureClass);
			if (feature == null) {
				errors.add(featureTypeName + " unknown: " + name);
			} else if (!features.contains(feature)) {
				features.add(feature);
			}
		}
	}

	/** Constructor for JSON. */
	@JsonCreator
	private LicensedFeatureCollection(@JsonProperty("features") List<E> features) {
		this.features = new ArrayList<>(features);
	}

	/** Returns the constant of the enum with the name (ignoring case), or null. */
	private static <E extends Enum<E>> E parse(String name, Class<E> featureClass) {
		for (E constant : featureClass.getEnumConstants()) {
			if (constant.name().equalsIgnoreCase(name)) {
				return constant;
			}
		}
		return null;
	}

	/** Returns the licensed features. */
	public List<E> getFeatures() {
		return features;
	}

	/** Returns whether the feature is licensed. */
	public boolean contains(E feature) {
		return features.contains(feature);
	}

	/** Returns the licensed features as comma separated names. */
	@JsonProperty("featuresAsString")
	public String getFeaturesAsString() {
		return features.stream().map(Enum::name).collect(Collectors.joining(","));
	}
}
