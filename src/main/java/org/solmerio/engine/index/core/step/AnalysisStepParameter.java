package org.solmerio.engine.index.core.step;

import com.google.common.annotations.VisibleForTesting;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.core.pattern.PatternList;
import org.solmerio.engine.index.configuration.analyses.CodeScopeAware;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.reflect.ReflectionUtils;
import org.solmerio.lib.commons.reflect.TypeConversionException;

/**
 * A parameter that is configured by the trigger file. Can be a primitive type, a collection, a pair list or a
 * {@link CodeScopeAware}
 *
 */
public class AnalysisStepParameter extends AnalysisStepFieldAccessorBase {

	/** The annotation */
	private final StepParameter parameter;

	/**
	 * The prefix of this parameter. Parameters in the same {@link ExecuteInConfiguration} may have the same prefix.
	 */
	private final String namePrefix;

	/**
	 * Separates pairs of strings, e.g. in map parameters.
	 */
	@VisibleForTesting
	public static final String PAIR_SEPARATOR = ",";

	/**
	 * Separates strings contained in collections when such collections are used in conjunction with
	 * {@link CodeScopeAware}s.
	 */
	public static final String CODE_SCOPE_COLLECTION_SEPARATOR = ";";

	/** Constructor. */
	AnalysisStepParameter(Field field, List<Field> fieldStack, String namePrefix, StepParameter parameter)
			throws TriggerCompilationException {
		super(field, fieldStack);
		this.namePrefix = namePrefix;
		this.parameter = parameter;
	}

	/** Returns the name as it appears in the trigger file. */
	public String getName() {
		// The name is the prefix joined directly to the annotation value with no separator, so the
		// prefix "x." and the value "y" give "x.y".
		return namePrefix + parameter.value();
	}

	/** {@inheritDoc} */
	@Override
	protected String getToStringPrefix() {
		return "Step parameter: " + getName();
	}

	/** Sets the value. */
	public void setValue(AnalysisStepBase instance, Object value) {
		set(instance, value);
	}

	/** Returns true if this parameter is optional. */
	public boolean isOptional() {
		return parameter.optional();
	}

	/** Builds a string representing the given pair. The pairs can be retrieved using {@link #parseValues(List)}. */
	public static String buildParameterPair(String key, String value) {
		// The key "a" and the value "b" give "a,b". Parsing splits only at the first separator, so
		// the value may contain commas but the key must not.
		return key + PAIR_SEPARATOR + value;
	}

	/** Parses values from the configured list. */
	public Object parseValues(List<?> values) throws TriggerCompilationException {

		Class<?> targetType = getField().getType();

		try {
			// The order of these checks matters. CodeScopeAware is tested first, then PairList,
			// then Collection. A PatternList skips the collection branch and is converted from one
			// single value.
			if (CodeScopeAware.class.isAssignableFrom(targetType)) {
				return parseCodeScopeAwareParameter(values, targetType);
			}
			if (PairList.class.isAssignableFrom(targetType)) {
				PairList<Object, Object> result = new PairList<>();
				Class<?> firstTypeArgument = getNthGenericTypeArgument(getField(), 0);
				Class<?> secondTypeArgument = getNthGenericTypeArgument(getField(), 1);
				for (Object value : values) {
					// A limit of 2 splits only at the first comma, so "k,v1,v2" gives the key "k"
					// and the value "v1,v2". Each entry must contain the separator, because
					// parts[1] is always read.
					String[] parts = value.toString().split(PAIR_SEPARATOR, 2);
					if (parts.length < 2) {
						throw new TriggerCompilationException("Expecting pair separated by '" + PAIR_SEPARATOR
								+ "' for " + this + " but received '" + value + "'");
					}
					result.add(ReflectionUtils.convertString(parts[0], firstTypeArgument),
							ReflectionUtils.convertString(parts[1], secondTypeArgument));
				}
				return result;
			}
			if (Collection.class.isAssignableFrom(targetType) && !PatternList.class.isAssignableFrom(targetType)) {
				Class<?> typeArgument = getNthGenericTypeArgument(getField(), 0);
				return CollectionUtils.mapWithException(values,
						value -> ReflectionUtils.convertString(value.toString(), typeArgument));
			}

			// Any other field type needs exactly one value, so an empty list is rejected as well.
			if (values.size() != 1) {
				throw new TriggerCompilationException("Expecting single value for setting primitive field " + this
						+ " but received " + values.size() + " values");
			}
			return ReflectionUtils.convertString(values.get(0).toString(), targetType);
		} catch (TypeConversionException e) {
			throw new TriggerCompilationException("Could not convert '" + values + "' to type " + targetType + " in "
					+ this, e);
		}
	}

	/**
	 * Parses a code scope aware parameter according to the convention outlined in {@link CodeScopeAware}.
	 */
	private @NonNull CodeScopeAware<Object> parseCodeScopeAwareParameter(
			List<?> values,
			Class<?> targetType)
			throws TriggerCompilationException, TypeConversionException {

		// The first generic type parameter determines the inner target type
		Type argumentType = getTypeOfNthGenericTypeArgument(getField(), 0);

		// Pairs are kept in input order, duplicate scopes included, and the whole list is handed
		// to fromPairList.
		PairList<String, Object> scopeParameter = new PairList<>();

		for (Object value : values) {
			// Split the parameter into CodeScope and parameter
			String[] parts = value.toString().split(PAIR_SEPARATOR, 2);
			if (parts.length < 2) {
				throw new TriggerCompilationException("Expecting code scope and value separated by '"
						+ PAIR_SEPARATOR + "' for " + this + " but received '" + value + "'");
			}
			String codeScope = ReflectionUtils.convertString(parts[0], String.class);

			// Handle the case where the parameter is a collection
			if (isCollectionType(argumentType)) {
				// The element type argument must be a plain class. A nested generic such as
				// List<List<String>> fails this cast.
				Class<?> collectionEntryType = (Class<?>) ((ParameterizedType) argumentType).getActualTypeArguments()[0];

				// "s,a;b;;c" yields the scope "s" and the entries a, b and c. Empty entries are
				// dropped, so "s," yields an empty list.
				List<String> collectionEntries = Arrays.stream(parts[1].split(CODE_SCOPE_COLLECTION_SEPARATOR))
						.filter(Predicate.not(String::isEmpty))
						.toList();

				List<?> parsedParameterList = CollectionUtils.mapWithException(collectionEntries,
						entry -> ReflectionUtils.convertString(entry, collectionEntryType));

				scopeParameter.add(codeScope, parsedParameterList);

				continue;
			}

			// Handle the case where the parameter is not a collection
			if (argumentType instanceof Class<?>) {
				scopeParameter.add(codeScope, ReflectionUtils.convertString(parts[1], (Class<?>) argumentType));
				continue;
			}

			// This is reached when the type argument is neither a collection nor a plain class,
			// for example a wildcard or a non-collection generic.
			throw new TriggerCompilationException("Could not convert '" + values + "' to type " + targetType + " in "
					+ this);
		}

		return CodeScopeAware.fromPairList(scopeParameter);
	}

	/** Checks if the given type is the generic type for Collections. */
	private static boolean isCollectionType(Type argumentType) {
		// The raw type is cast to Class, as the raw type of a ParameterizedType is a class in
		// practice.
		return argumentType instanceof ParameterizedType
				&& Collection.class.isAssignableFrom((Class<?>) ((ParameterizedType) argumentType).getRawType());
	}

	/** Gets the type of the n-th generic type argument for the given field. */
	/* package */ static Class<?> getNthGenericTypeArgument(Field field, int index) throws TriggerCompilationException {
		Type typeArgument = getTypeOfNthGenericTypeArgument(field, index);
		// A type argument such as Set<String> or a wildcard is rejected, because it is not a
		// Class.
		if (!(typeArgument instanceof Class<?>)) {
			throw new TriggerCompilationException("Expecting type argument " + index + " of field " + field
					+ " to be of type Class, but was " + typeArgument.getClass());
		}
		return (Class<?>) typeArgument;
	}

	/** Gets the generic type of the n-th generic type argument for the given field. */
	private static Type getTypeOfNthGenericTypeArgument(Field field, int index) throws TriggerCompilationException {
		// Raw or non-generic field types are rejected here. An index beyond the number of type
		// arguments throws ArrayIndexOutOfBoundsException.
		if (!(field.getGenericType() instanceof ParameterizedType)) {
			throw new TriggerCompilationException("Expecting type of field " + field
					+ " to be of ParameterizedType, but was " + field.getGenericType().getClass());
		}

		return ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[index];
	}

}
