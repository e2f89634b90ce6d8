package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Objects;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * A finding tracked through the history: it has a stable ID, the commit that introduced it (birth)
 * and, once removed, the commit that removed it (death). It also knows the partition of the findings
 * index it was stored in and its assessment.
 */
@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
public class TrackedFinding extends IndexFinding implements Comparable<TrackedFinding> {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Orders findings by path, location, type and ID. */
	private static final Comparator<TrackedFinding> ORDER = Comparator
			.comparing(TrackedFinding::getLocationPathString, Comparator.nullsFirst(Comparator.naturalOrder()))
			.thenComparing(TrackedFinding::getLocationString, Comparator.nullsFirst(Comparator.naturalOrder()))
			.thenComparing(TrackedFinding::getTypeId, Comparator.nullsFirst(Comparator.naturalOrder()))
			.thenComparing(TrackedFinding::getId, Comparator.nullsFirst(Comparator.naturalOrder()));

	/** The ID. */
	@JsonProperty("id")
	private final String id;

	/** The commit that introduced the finding. */
	@JsonProperty("birth")
	private final CommitDescriptor birth;

	/** The commit that removed the finding, null while it is alive. */
	@JsonProperty("death")
	private CommitDescriptor death;

	/** The partition of the findings index the finding is stored in. */
	@JsonProperty("findingIndexPartition")
	private String findingIndexPartition;

	/** The assessment (severity) of the finding. */
	@JsonProperty("assessment")
	private ETrafficLightColor assessment = ETrafficLightColor.YELLOW;

	/** Constructor. */
	@JsonCreator
	public TrackedFinding(@JsonProperty("groupName") String groupName,
			@JsonProperty("categoryName") String categoryName, @JsonProperty("message") String message,
			@JsonProperty("location") ElementLocation location, @JsonProperty("id") String id,
			@JsonProperty("birth") CommitDescriptor birth, @JsonProperty("death") CommitDescriptor death) {
		super(groupName, categoryName, message, location);
		this.id = id;
		this.birth = birth;
		this.death = death;
	}

	/** Copy constructor. */
	protected TrackedFinding(TrackedFinding other) {
		super(other);
		this.id = other.id;
		this.birth = other.birth;
		this.death = other.death;
		this.findingIndexPartition = other.findingIndexPartition;
		this.assessment = other.assessment;
	}

	/** @see #id */
	public String getId() {
		return id;
	}

	/** @see #birth */
	public CommitDescriptor getBirthCommit() {
		return birth;
	}

	/** @see #death */
	public CommitDescriptor getDeathCommit() {
		return death;
	}

	/** @see #death */
	public void setDeathCommit(CommitDescriptor death) {
		this.death = death;
	}

	/** Returns whether the finding has not been removed. */
	@JsonIgnore
	public boolean isAlive() {
		return death == null;
	}

	/** @see #findingIndexPartition */
	public String getFindingIndexPartition() {
		return findingIndexPartition;
	}

	/** @see #assessment */
	public ETrafficLightColor getAssessment() {
		return assessment;
	}

	/** Orders by path, location, type and ID. */
	@Override
	public int compareTo(TrackedFinding other) {
		return ORDER.compare(this, other);
	}

	/** Findings are equal if their IDs are. */
	@Override
	public boolean equals(Object other) {
		return other instanceof TrackedFinding otherFinding && Objects.equals(id, otherFinding.id);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hashCode(id);
	}

	/** Creates modified copies of tracked findings. */
	public static class Builder {

		/** The copy being built. */
		private final TrackedFinding finding;

		/** Constructor. */
		private Builder(TrackedFinding finding) {
			this.finding = finding;
		}

		/** Starts a copy of the given finding. */
		public static Builder from(TrackedFinding finding) {
			return new Builder(new TrackedFinding(finding));
		}

		/** Sets the commit that removed the finding (null for alive). */
		public Builder withDeathCommit(CommitDescriptor deathCommit) {
			finding.death = deathCommit;
			return this;
		}

		/** Sets the partition of the findings index. */
		public Builder withFindingIndexPartition(String findingIndexPartition) {
			finding.findingIndexPartition = findingIndexPartition;
			return this;
		}

		/** Sets the assessment. */
		public Builder withAssessment(ETrafficLightColor assessment) {
			finding.assessment = assessment;
			return this;
		}

		/** Returns the copy. */
		public TrackedFinding build() {
			return finding;
		}
	}

	/** Orders findings by their natural order (path first), for sorting by uniform path. */
	public static class TrackedFindingComparator implements Comparator<TrackedFinding>, Serializable {

		/** Version for serialization. */
		private static final long serialVersionUID = 1L;

		/** {@inheritDoc} */
		@Override
		public int compare(TrackedFinding finding, TrackedFinding otherFinding) {
			return finding.compareTo(otherFinding);
		}
	}
}
