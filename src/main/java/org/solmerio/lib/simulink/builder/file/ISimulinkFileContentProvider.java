package org.solmerio.lib.simulink.builder.file;

import java.util.Optional;

/** Provides the parts of a Simulink file, e.g. the members of an SLX archive, by their names. */
public interface ISimulinkFileContentProvider {

	/** Returns the content of the part with the given name (e.g. "simulink/blockdiagram.xml"), if it exists. */
	Optional<byte[]> getNamedBinaryContent(String name);
}
