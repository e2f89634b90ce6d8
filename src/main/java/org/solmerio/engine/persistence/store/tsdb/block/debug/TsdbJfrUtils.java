/*
 * Holds a helper that turns logical block addresses into one sorted, comma-separated string of
 * completed disk addresses, plus JDK Flight Recorder event types for segment initialization, write
 * and cleaning. Each event type inherits the segment id from a shared base class, and its address
 * lists are string fields that the helper's output can fill.
 */
package org.solmerio.engine.persistence.store.tsdb.block.debug;

import java.util.Collection;
import java.util.stream.Collectors;

import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;

import org.solmerio.engine.persistence.store.tsdb.block.util.BlockAddressUtils;

/**
 * Utilities/constants for the JFR events.
 */
public class TsdbJfrUtils {

	/** Ctor. */
	private TsdbJfrUtils() {
		// Throwing here means that even a reflective call to the constructor cannot produce an
		// instance.
		throw new AssertionError("Should not be initialized");
	}

	/** Performs the logical to physical address conversion and outputs a string. */
	public static String dump5ByteAddressesAsString(Collection<Long> preservedAddresses, int segmentId) {
		// Sorting happens before conversion, so for addresses {7, 3} the output lists the
		// completed form of 3, a comma, then that of 7; an empty collection yields an empty
		// string.
		return preservedAddresses.stream().sorted().map(address -> Long.toString(
						BlockAddressUtils.complete5ByteDiskAddress(address, segmentId)))
					.collect(Collectors.joining(","));
	}

	/** Base class for segment events. */
	public static abstract class SegmentEvent extends Event {

		@Label("Segment Id")
		public int segmentId;
    }

	/** Recorded when starting a segment. */
	@Name("com.melnevo.tsdb.SegmentInitialization")
	@Label("Segment Initialization")
	public static class SegmentInitializationEvent extends SegmentEvent {

		/**
		 * This is a string rather than a collection because JFR event fields only allow
		 * primitives, strings and a few other types.
		 */
		@Label("Preserved Addresses")
		public String preservedAddresses;
		@Label("Discarded Addresses")
		public String discardedAddresses;
		@Label("Physical Source Segment Id")
		public long physicalSourceSegmentId;
		@Label("New Address Area Version")
		public long newAddressAreaVersion;
    }

	/** Recorded when writing a segment. */
	@Name("com.melnevo.tsdb.SegmentWrite")
	@Label("Segment Write")
	public static class SegmentWriteEvent extends SegmentEvent {

		/** Addresses written into the segment. */
		@Label("Written Addresses")
		public String addresses;
		/**
		 * This is the physical target id, kept separate from the inherited segment id.
		 */
		@Label("Physical Target Segment Id")
		public long physicalTargetSegmentId;
		@Label("Root Block Address")
		public long rootBlockAddress;
    }

	/** Recorded when cleaning a segment. */
	@Name("com.melnevo.tsdb.SegmentCleaning")
	@Label("Segment Cleaning")
	public static class SegmentCleaningEvent extends SegmentEvent {

		@Label("Preserved Addresses")
		public String preservedAddresses;
		@Label("Discarded Addresses")
		public String discardedAddresses;
		@Label("Physical Target Segment Id")
		public long physicalTargetSegmentId;
		@Label("New Address Area Version")
		public long newAddressAreaVersion;
    }

}
