package org.solmerio.engine.index.dependencies.java;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.IShallowEntityVisitor;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for classes that parse java files for type names.
 */
public abstract class JavaTypeVisitorBase implements IShallowEntityVisitor {

	/** java types */
	protected static final Set<String> TYPE_SUBTYPES = Stream
			.of("class", "enum", "interface", "@interface").collect(Collectors.toSet());

	/** package name */
	private String packageName;

	/** Flag to check if the package name has been correctly parsed. */
	private boolean isPackageNameValid = true;

	/** The stack of current scopes. */
	private final Stack<String> currentScope = new Stack<>();

	/** Callback for types. */
	protected abstract void visitType(ShallowEntity entity);

	/** {@inheritDoc} */
	@Override
	public boolean visit(ShallowEntity entity) {
		String subtype = entity.getSubtype();

		switch (entity.getType()) {
		case META:
			if (subtype.equalsIgnoreCase(ETokenType.PACKAGE.name())) {
				this.packageName = entity.getName();

				// Drops the first and last included tokens, which leaves only the dotted name
				// between the keyword and the terminator.
				List<IToken> packageNameTokens = entity.includedTokens().subList(1,
						entity.includedTokens().size() - 1);

				isPackageNameValid = packageNameTokens.stream()
						.allMatch(PackageDeclarationExtractor::isTokenTypeValidInPackageName);
			}
			break;

		case TYPE:
			if (isJavaType(entity) && isPackageNameValid) {
				visitType(entity);
				// Pushed after visitType, so the callback still sees only the enclosing scope when
				// qualifying the type's own name.
				currentScope.push(entity.getName());
			}
			break;
		}
		// Always descends, so nested types are visited and pushed.
		return true;
	}

	/** Returns the current namespace. */
	private String getCurrentNamespace() {
		String namespace = "";

		if (!StringUtils.isEmpty(packageName)) {
			namespace = packageName + ".";
		}

		// Nested types are joined with "$", e.g. package "a.b", scope [Outer, Inner], name "X"
		// gives "a.b.Outer$Inner$X".
		if (!currentScope.empty()) {
			namespace += StringUtils.concat(currentScope, "$") + "$";
		}

		return namespace;
	}

	/**
	 * String to qualified name
	 */
	protected String toQualifiedName(String entityName) {
		return getCurrentNamespace() + entityName;
	}

	/** Returns true if the entity represents a java type, else false. */
	private static boolean isJavaType(ShallowEntity entity) {
		return TYPE_SUBTYPES.contains(entity.getSubtype()
				.toLowerCase());
	}

	/** {@inheritDoc} */
	@Override
	public void endVisit(ShallowEntity entity) {
		// Must match the push condition in visit exactly, or the scope stack gets out of balance.
		if (entity.getType() == EShallowEntityType.TYPE && isJavaType(entity) && isPackageNameValid) {
			currentScope.pop();
		}
	}

}
