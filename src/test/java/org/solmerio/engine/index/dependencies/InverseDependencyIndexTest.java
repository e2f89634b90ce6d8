package org.solmerio.engine.index.dependencies;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.resource.reparsing_dependency.PreprocessorIncludeReparsingDependencyIndex;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.collections.PairList;

/** Tests keeping a dependency index and its inverse in step, as the reparsing dependency synchronizer does. */
class InverseDependencyIndexTest {

	@Test
	void updatesAndRemovesInverseDependencies() throws Exception {
		DependencyIndexBase index = new PreprocessorIncludeReparsingDependencyIndex(new InMemoryStore());
		DependencyIndexBase inverse = new PreprocessorIncludeReparsingDependencyIndex(new InMemoryStore());

		PairList<String, ArrayList<String>> values = new PairList<>();
		values.add("a.c", new ArrayList<>(List.of("x.h", "y.h")));
		values.add("b.c", new ArrayList<>(List.of("x.h")));
		index.setValues(values);
		DependencyIndexBase.updateInverseDependencyIndex(inverse, values, null);
		assertEquals(List.of("a.c", "b.c"), inverse.getValue("x.h"));

		// a.c changes: its old dependencies are removed from the inverse before the new ones are added
		DependencyIndexBase.removeInverseDependencies(index, inverse, List.of("a.c"));
		PairList<String, ArrayList<String>> changed = new PairList<>();
		changed.add("a.c", new ArrayList<>(List.of("z.h")));
		index.setValues(changed);
		DependencyIndexBase.updateInverseDependencyIndex(inverse, changed, List.of("x.h", "y.h"));

		assertEquals(List.of("b.c"), inverse.getValue("x.h"));
		assertNull(inverse.getValue("y.h"));
		// z.h is not among the valid targets
		assertNull(inverse.getValue("z.h"));
	}
}
