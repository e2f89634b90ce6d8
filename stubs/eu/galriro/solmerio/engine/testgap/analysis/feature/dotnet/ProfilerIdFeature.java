// Stand-in for the test gap analysis' .NET profiler feature (the maker's engine part is not served).
package eu.galriro.solmerio.engine.testgap.analysis.feature.dotnet;

import java.io.Serializable;
import java.util.Objects;

/** A method executed in a .NET program, identified by its assembly and the method's metadata token. */
public class ProfilerIdFeature implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String assemblyName;

	private final int methodId;

	/** Constructor. */
	public ProfilerIdFeature(String assemblyName, int methodId) {
		this.assemblyName = assemblyName;
		this.methodId = methodId;
	}

	/** Returns the name of the assembly. */
	public String getAssemblyName() {
		return assemblyName;
	}

	/** Returns the metadata token of the method within the assembly. */
	public int getMethodId() {
		return methodId;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof ProfilerIdFeature feature && methodId == feature.methodId
				&& Objects.equals(assemblyName, feature.assemblyName);
	}

	@Override
	public int hashCode() {
		return Objects.hash(assemblyName, methodId);
	}

	@Override
	public String toString() {
		return assemblyName + ":" + methodId;
	}
}
