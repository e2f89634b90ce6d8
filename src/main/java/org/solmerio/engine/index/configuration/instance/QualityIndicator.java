package org.solmerio.engine.index.configuration.instance;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.util.SerializationViews;
import org.solmerio.engine.commons.util.canonical.CanonicalJson;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * A quality indicator is a logical group of {@link AnalysisGroup}s.
 */
@IndexValueClass(containedInBackup = true)
public class QualityIndicator extends ConfigurableObjectBase {

	/** Version ID used for serialization. */
	private static final long serialVersionUID = 1L;

	/** Name of the {@link #name} property. */
	static final String NAME_PROPERTY = "name";

	/** Name of the {@link #groups} property. */
	public static final String GROUPS_PROPERTY = "groups";

	/** The name of this {@link QualityIndicator}. */
	@JsonProperty(NAME_PROPERTY)
	private final String name;

	/**
	 * Analysis {@link AnalysisGroup}s included in this quality indicator.
	 */
	@CanonicalJson(ordering = @CanonicalJson.OrderBy(properties = NAME_PROPERTY))
	@JsonProperty(GROUPS_PROPERTY)
	private final List<AnalysisGroup> groups = new ArrayList<>();

	/** Privileged constructor only to be used for JSON de-serialization! */
	@JsonCreator
	public QualityIndicator(@JsonProperty(NAME_PROPERTY) String name) {
		this.name = name;
	}

	/** Returns the name of this quality indicator. */
	public String getName() {
		return name;
	}

	/**
	 * Returns all the {@link AnalysisGroup}s included in this hierarchical
	 * node.
	 */
	public UnmodifiableList<AnalysisGroup> getGroups() {
		return CollectionUtils.asUnmodifiable(groups);
	}

	/** Adds an {@link AnalysisGroup} to this hierarchical node. */
	public void addGroup(AnalysisGroup group) {
		// No duplicate check: the same group can be added twice.
		groups.add(group);
	}

	/** Removes an {@link AnalysisGroup} from this hierarchical node. */
	public void removeGroup(AnalysisGroup group) {
		// Removes only the first equal occurrence, if any.
		groups.remove(group);
	}

	/**
	 * Defines a custom serialization to display analysis groups in
	 * {@link SerializationViews.InstanceComparisonView}.
	 */
	@JsonGetter("analysisGroup")
	@JsonView(SerializationViews.InstanceComparisonView.class)
	@Schema(hidden = true)
	Map<String, AnalysisGroup> instanceComparisonAnalysisGroups() {
		// Keyed by group name. If two groups share a name, the first one is
		// kept.
		return groups.stream().collect(
				Collectors.toMap(NamedConfigurableObjectBase::getName,
						Function.identity(), (first, second) -> first));
	}

	@Override
	public String toString() {
		return name;
	}
}
