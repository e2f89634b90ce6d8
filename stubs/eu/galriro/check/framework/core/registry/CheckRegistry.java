// Stand-in for the check framework's check registry (the maker's language engine is not served).
package eu.galriro.check.framework.core.registry;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

import org.atteo.classindex.ClassIndex;

/** Holds the checks that the program registers. */
public class CheckRegistry {

	private static final CheckRegistry INSTANCE = new CheckRegistry();

	private final Map<String, CheckInfo> checksByClassName = new TreeMap<>();

	private CheckRegistry() {
		// singleton
	}

	/** Returns the registry. */
	public static CheckRegistry getInstance() {
		return INSTANCE;
	}

	/** Registers the classes annotated with {@link Check} (as listed by the class index) in the given package. */
	public synchronized void registerChecksByServiceLoader(String packageName) {
		for (Class<?> checkClass : ClassIndex.getAnnotated(Check.class)) {
			String name = checkClass.getName();
			if (name.startsWith(packageName + ".")) {
				Check check = checkClass.getAnnotation(Check.class);
				String readableName = check.name().isEmpty() ? checkClass.getSimpleName() : check.name();
				checksByClassName.put(name, new CheckInfo(name, readableName));
			}
		}
	}

	/** Returns the information on all registered checks. */
	public synchronized Collection<CheckInfo> getChecksInfos() {
		return new ArrayList<>(checksByClassName.values());
	}
}
