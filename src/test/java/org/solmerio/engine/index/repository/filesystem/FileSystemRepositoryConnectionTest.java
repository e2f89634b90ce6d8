package org.solmerio.engine.index.repository.filesystem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.core.pattern.StringTransformation;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.repository.AdjustAllCommits;
import org.solmerio.engine.index.repository.RepositoryChangeRetrieverUtils;
import org.solmerio.engine.index.repository.RepositoryChangeSet;
import org.solmerio.engine.index.repository.TimestampAdjustmentIndex;
import org.solmerio.engine.index.repository.base.RepositoryConnectorBaseParameterStep;
import org.solmerio.engine.index.repository.committree.BranchRenamingCommitTreeFacade;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeNode;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;

/**
 * Tests that the file system connection, driven like the change retriever does it, turns the files of a directory
 * into a commit and each change of the files into the next commit.
 */
class FileSystemRepositoryConnectionTest {

	/** The system property of the development mode, which opens the file system access whitelist. */
	private static final String DEV_MODE_PROPERTY = "com.melnevo.dev_mode";

	/** The directory read by the connection. */
	@TempDir
	Path directory;

	/** The commit tree of the repository. */
	private final CommitTreeIndex commitTreeIndex = new CommitTreeIndex(new InMemoryStore());

	/** The timestamp adjustments of the repository. */
	private final TimestampAdjustmentIndex timestampAdjustmentIndex = new TimestampAdjustmentIndex(
			new InMemoryStore());

	/** The file system cache. */
	private IBranchingLayer fileSystemCache;

	/** Enables the development mode and creates the cache. */
	@BeforeEach
	void setUp() throws Exception {
		System.setProperty(DEV_MODE_PROPERTY, "true");
		fileSystemCache = IBranchingLayer.create(new InMemoryStore(),
				new SchemaEntry(FileSystemCacheIndex.class, FileSystemCacheIndex.class.getAnnotation(Index.class)));
	}

	/** Disables the development mode. */
	@AfterEach
	void tearDown() {
		System.clearProperty(DEV_MODE_PROPERTY);
	}

	/** Creates a connection as the connector does it, with the given creation time. */
	private FileSystemRepositoryConnection createConnection(long timestamp) {
		return new FileSystemRepositoryConnection(
				RepositoryConnectorBaseParameterStep.builder("file-system", "default").build(), directory.toFile(),
				timestamp, fileSystemCache, false, new ServerOptionIndex(new InMemoryStore()));
	}

	/** Expands the commit tree through the given connection and returns the next node to process, as the retriever. */
	private static CommitTreeNode extractNextNode(BranchRenamingCommitTreeFacade facade,
			FileSystemRepositoryConnection connection, AdjustAllCommits adjuster) throws Exception {
		return RepositoryChangeRetrieverUtils.extractNextCommitTreeNode(facade, null, connection::expandCommitTree,
				adjuster, 0);
	}

	/** The first crawl lists all files; each later state of the directory becomes a commit with its changes. */
	@Test
	void filesBecomeCommitAndChangesBecomeNextCommit() throws Exception {
		Files.writeString(directory.resolve("a.txt"), "a");
		Files.createDirectories(directory.resolve("sub"));
		Files.writeString(directory.resolve("sub/b.txt"), "b");
		AdjustAllCommits adjuster = new AdjustAllCommits(timestampAdjustmentIndex);

		BranchRenamingCommitTreeFacade facade = new BranchRenamingCommitTreeFacade(new StringTransformation(),
				commitTreeIndex);
		FileSystemRepositoryConnection connection = createConnection(1000);
		CommitTreeNode first = extractNextNode(facade, connection, adjuster);
		assertNotNull(first);
		assertEquals(1000, first.getOriginalTimestamp());
		assertEquals(Set.of("a.txt", "sub/b.txt"), connection.crawl(facade.unrenameBranch(first)));
		first.setProcessed();
		facade.persist();

		Files.writeString(directory.resolve("sub/b.txt"), "changed b");
		Files.delete(directory.resolve("a.txt"));
		Files.writeString(directory.resolve("c.txt"), "c");
		facade = new BranchRenamingCommitTreeFacade(new StringTransformation(), commitTreeIndex);
		connection = createConnection(2000);
		CommitTreeNode second = extractNextNode(facade, connection, adjuster);
		assertNotNull(second);
		assertEquals(List.of(first.getRevision()), second.getParentRevisions());

		RepositoryChangeSet changeSet = RepositoryChangeRetrieverUtils.determineChangeSet(second,
				second.getNonEmptyParents().get(0), facade, connection);
		assertEquals(Map.of("a.txt", ERepositoryChangeType.DELETE, "sub/b.txt", ERepositoryChangeType.EDIT, "c.txt",
				ERepositoryChangeType.ADD), getChangeTypes(changeSet));
		second.setProcessed();
		facade.persist();

		// An unchanged directory adds no commit.
		facade = new BranchRenamingCommitTreeFacade(new StringTransformation(), commitTreeIndex);
		assertNull(extractNextNode(facade, createConnection(3000), adjuster));
	}

	/** Returns the change type of each path of the change set. */
	private static Map<String, ERepositoryChangeType> getChangeTypes(RepositoryChangeSet changeSet) {
		Map<String, ERepositoryChangeType> changeTypes = new HashMap<>();
		for (String path : changeSet.getChangePaths()) {
			changeTypes.put(path, changeSet.getChangeInfo(path).getChangeType());
		}
		return changeTypes;
	}

	/** A directory outside the server's file system access whitelist is refused. */
	@Test
	void refusesDirectoryOutsideWhitelist() throws Exception {
		System.clearProperty(DEV_MODE_PROPERTY);
		Files.writeString(directory.resolve("a.txt"), "a");
		BranchRenamingCommitTreeFacade facade = new BranchRenamingCommitTreeFacade(new StringTransformation(),
				commitTreeIndex);
		assertThrows(RepositoryException.class, () -> createConnection(1000).expandCommitTree(facade));
	}
}
