package org.solmerio.engine.index.resource;

import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CompilationCommand;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Index of the {@link CompilationCommand} (include paths and macro definitions) with which each source file is
 * compiled, by uniform path of the source file.
 */
@Index(name = CompileCommandIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED },
		valueClasses = CompilationCommand.class)
public class CompileCommandIndex extends SerializationBasedValueIndex<CompilationCommand> implements IProjectIndex {

	/** Name of this index */
	public static final String INDEX_NAME = "compile-commands";

	/** Constructor. */
	public CompileCommandIndex(IStore store) {
		super(store);
	}

	/** Returns the commands of the source files, index for index (<code>null</code> for files without one). */
	public List<@Nullable CompilationCommand> getCommands(List<String> uniformPaths) throws StorageException {
		return getValues(uniformPaths);
	}
}
