package com.melnevo.index.blacklisting;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;

/** A change of the finding blacklist at a commit, made of the events of one request. */
public class FindingBlacklistCommit implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The commit of the change. */
	private final CommitDescriptor commit;

	/** The events. */
	private final ArrayList<FindingBlacklistEvent> events;

	/** Constructor. */
	public FindingBlacklistCommit(CommitDescriptor commit, List<FindingBlacklistEvent> events) {
		this.commit = commit;
		this.events = new ArrayList<>(events);
	}

	/** @see #commit */
	public CommitDescriptor getCommit() {
		return commit;
	}

	/** @see #events */
	public List<FindingBlacklistEvent> getEvents() {
		return events;
	}
}
