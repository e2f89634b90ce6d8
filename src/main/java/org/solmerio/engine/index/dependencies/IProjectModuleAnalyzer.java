package org.solmerio.engine.index.dependencies;

import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.shared.BasicTokenElementInfo;

/** Recognises the files that describe project modules and reads the modules from them. */
public interface IProjectModuleAnalyzer {

	/** Returns the paths among the given ones that describe project modules. */
	List<String> filterKeys(List<String> uniformPaths);

	/** Reads the module from its file; empty if the file describes none. */
	Optional<ProjectModule> extractModule(BasicTokenElementInfo projectModuleFile);
}
