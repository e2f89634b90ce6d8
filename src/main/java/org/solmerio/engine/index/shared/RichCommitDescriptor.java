package org.solmerio.engine.index.shared;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * A rich commit descriptor adds scheduling hints to a normal {@link CommitDescriptor}.
 */
@IndexValueClass(containedInBackup = true)
public class RichCommitDescriptor extends ParentedCommitDescriptor {

	/** Class version for serialization. */
	private static final long serialVersionUID = 1L;

	/**
	 * The list of scheduling hints for this commit descriptor. This list can be empty, but it should never be null.
	 */
	private final List<CommitDescriptor> schedulingHints = new ArrayList<>();

	/** Scheduling preannouncements. */
	private final List<CommitDescriptor> schedulingPreAnnouncements = new ArrayList<>();

	/** Marker to identify commit descriptors that only contain hints and don't have a real commit. */
	private boolean onlyHints = false;

	/** Whether external data triggers should be scheduled together with this commit. */
	private boolean scheduleExternalDataTriggers;

	/** Constructor. */
	public RichCommitDescriptor(CommitDescriptor commitDescriptor, List<CommitDescriptor> parentCommits,
								List<CommitDescriptor> schedulingHints, List<CommitDescriptor> schedulingPreAnnouncements) {
		// The given lists are copied into the descriptor's own lists, so later changes to the
		// caller's lists are not seen. Null lists are rejected by addAll with
		// NullPointerException.
		super(commitDescriptor, parentCommits);
		this.schedulingHints.addAll(schedulingHints);
		this.schedulingPreAnnouncements.addAll(schedulingPreAnnouncements);
	}

	/**
	 * Read-only view; callers cannot change the hints through it.
	 */
	public UnmodifiableList<CommitDescriptor> getSchedulingHints() {
		return CollectionUtils.asUnmodifiable(schedulingHints);
	}

	/**
	 * Returns the internal list itself, so changes by the caller alter this descriptor.
	 */
	public List<CommitDescriptor> getSchedulingPreAnnouncements() {
		return schedulingPreAnnouncements;
	}

	/** Returns a {@link RichCommitDescriptor} that only consists of hints. */
	public static RichCommitDescriptor createHintsOnlyDescriptor(List<CommitDescriptor> schedulingHints,
			List<CommitDescriptor> schedulingPreAnnouncements) {
		// The descriptor built from 0L has no parents. Callers can tell it from a real commit only
		// through onlyHints.
		RichCommitDescriptor descriptor = new RichCommitDescriptor(CommitDescriptor.createUnbranchedDescriptor(0L),
				Collections.emptyList(), schedulingHints, schedulingPreAnnouncements);
		// Set after construction because no constructor takes the flag.
		descriptor.onlyHints = true;
		return descriptor;
	}

	/**
	 * Convenience method that checks if the provided descriptor is an instance of {@link RichCommitDescriptor} and
	 * if so, if {@link #onlyHints} is set.
	 */
	public static boolean isOnlyHints(CommitDescriptor descriptor) {
		// False for a plain CommitDescriptor and for null, since instanceof is false for both.
		return descriptor instanceof RichCommitDescriptor && ((RichCommitDescriptor) descriptor).onlyHints;
	}

	/**
	 * Convenience method that checks if the provided descriptor is an instance of {@link RichCommitDescriptor} and
	 * if so, if {@link #scheduleExternalDataTriggers} is set.
	 */
	public static boolean isScheduleExternalDataTriggers(CommitDescriptor descriptor) {
		return descriptor instanceof RichCommitDescriptor && ((RichCommitDescriptor) descriptor).scheduleExternalDataTriggers;
	}

	/**
	 * Defaults to false until set.
	 */
	public void setScheduleExternalDataTriggers(boolean scheduleExternalDataTriggers) {
		this.scheduleExternalDataTriggers = scheduleExternalDataTriggers;
	}
}
