package org.solmerio.engine.index.run.performance;

import java.lang.management.ManagementFactory;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Measures the memory a thread uses while it runs a job: the bytes it allocated since
 * {@link #startRecording(long)}, as far as the JVM reports allocations per thread.
 */
public interface IThreadMemoryMonitor {

	/** The monitor of this JVM. */
	IThreadMemoryMonitor MEMORY_MONITOR = new AllocationMemoryMonitor();

	/** Starts a new recording for the thread with the given ID. */
	void startRecording(long threadId);

	/** Returns the bytes used by the thread since its recording started, 0 if unknown. */
	long getMaxMemoryBytes(long threadId);

	/** Monitor based on the allocated bytes per thread of the JVM. */
	class AllocationMemoryMonitor implements IThreadMemoryMonitor {

		/** Allocated bytes of each thread when its recording started. */
		private final Map<Long, Long> startBytes = new ConcurrentHashMap<>();

		/** Returns the bytes the thread allocated so far, or -1 if unknown. */
		private static long allocatedBytes(long threadId) {
			if (ManagementFactory.getThreadMXBean() instanceof com.sun.management.ThreadMXBean threadBean
					&& threadBean.isThreadAllocatedMemorySupported() && threadBean.isThreadAllocatedMemoryEnabled()) {
				return threadBean.getThreadAllocatedBytes(threadId);
			}
			return -1;
		}

		/** {@inheritDoc} */
		@Override
		public void startRecording(long threadId) {
			startBytes.put(threadId, allocatedBytes(threadId));
		}

		/** {@inheritDoc} */
		@Override
		public long getMaxMemoryBytes(long threadId) {
			Long start = startBytes.get(threadId);
			long current = allocatedBytes(threadId);
			if (start == null || start < 0 || current < 0) {
				return 0;
			}
			return current - start;
		}
	}
}
