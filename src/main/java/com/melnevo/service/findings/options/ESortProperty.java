/*
 * Maps each sortable finding property to a factory for a Comparator over TrackedFinding. Callers
 * pick a constant and call createComparator to get a fresh comparator.
 */
package com.melnevo.service.findings.options;

import com.melnevo.service.findings.TrackedFindingWithTasks;

import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Random;
import java.util.function.Function;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TrackedFinding;

public enum ESortProperty {

    MESSAGE {
        @Override
        public Comparator<TrackedFinding> createComparator() {
            return Comparator.comparing(DetachedFinding::getMessage);
        }
    },

    UNIFORMPATH {
        @Override
        public Comparator<TrackedFinding> createComparator() {
            return new TrackedFinding.TrackedFindingComparator();
        }
    },

    GROUP {
        @Override
        public Comparator<TrackedFinding> createComparator() {
            // Sorts by qualified group name, then by type id; the cast selects the Function
            // overload of thenComparing.
            return Comparator.comparing(TrackedFinding::getQualifiedGroupName)
                    .thenComparing((Function<TrackedFinding, String>) IndexFinding::getTypeId);
        }
    },

    BIRTH {
        @Override
        public Comparator<TrackedFinding> createComparator() {
            return Comparator.comparing(TrackedFinding::getBirthCommit);
        }
    },

    TASKS {
        @Override
        public Comparator<TrackedFinding> createComparator() {
            // Findings that are not TrackedFindingWithTasks count as zero tasks, so in ascending
            // order they come before any finding with tasks.
            return Comparator.comparing(trackedFinding -> {
                if (trackedFinding instanceof TrackedFindingWithTasks findingWithTasks) {
                    return findingWithTasks.getNumberOfTasks();
                }
                return 0;
            });
        }
    },

    RANDOM {
        @Override
        public Comparator<TrackedFinding> createComparator() {
            // A new Random and key map are made per call, so each comparator gives its own shuffle
            // that stays consistent for its lifetime. IdentityHashMap keys by reference, so equal
            // but distinct findings get separate keys.
            Random random = new Random();
            // Each finding is given one random key the first time it is seen, and findings are
            // ordered by that key.
            Map<TrackedFinding, Integer> keys = new IdentityHashMap<>();
            return Comparator.comparing(
                    trackedFinding -> keys.computeIfAbsent(trackedFinding, finding -> random.nextInt()));
        }
    };

    public abstract Comparator<TrackedFinding> createComparator();
}
