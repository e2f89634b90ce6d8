package org.solmerio.engine.index.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.shared.ContainerInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;

/** Tests how the {@link ContainerIndexSynchronizer} keeps the container tree in line with the elements. */
class ContainerIndexSynchronizerTest {

	/**
	 * Containers are created up to the root, chains of single containers are collapsed in the parent's entry, and
	 * containers that lose their last child are removed again.
	 */
	@Test
	void buildsAndShrinksContainerTree() throws StorageException {
		ContainerIndex index = new ContainerIndex(new InMemoryStore());
		ContainerIndexSynchronizer.updateContainers(index, List.of(),
				Map.of("src/main/java/org/A.java", "a", "src/main/java/org/B.java", "b", "README", "r"));

		ContainerInfo root = index.getValue("");
		assertEquals(Set.of("src", "README"), root.getChildren());
		assertEquals("container:main/java/org", root.getHash("src"));
		assertEquals("r", root.getHash("README"));
		assertEquals("container:java/org", index.getValue("src").getHash("main"));
		assertEquals(Set.of("A.java", "B.java"), index.getValue("src/main/java/org").getChildren());

		ContainerIndexSynchronizer.updateContainers(index, List.of("src/main/java/org/A.java"), Map.of());
		assertEquals(Set.of("B.java"), index.getValue("src/main/java/org").getChildren());

		ContainerIndexSynchronizer.updateContainers(index, List.of("src/main/java/org/B.java"), Map.of());
		assertNull(index.getValue("src"));
		assertNull(index.getValue("src/main/java/org"));
		assertEquals(Set.of("README"), index.getValue("").getChildren());
	}
}
