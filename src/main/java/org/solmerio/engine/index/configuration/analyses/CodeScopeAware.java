package org.solmerio.engine.index.configuration.analyses;

import java.io.Serial;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.NoSuchElementException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.lib.commons.collections.PairList;

/**
 * {@link CodeScopeAware} functions as a container for code scope aware data. If a project doesn't have code
 * scopes, we will create a map with a single entry. The key of this entry is
 * {@link #MOCK_CODE_SCOPE} and the value is the single data item. <br/>
 * If a project has code scopes, we will create a map with a key for each code scope. The key in the map is
 * defined by the name of the code scope, while the value is its corresponding data item. This map keeps
 * the insertion order.
 */
public record CodeScopeAware<T>(
        LinkedHashMap<String, T> parameter) implements Serializable {
    @Serial
    private static final long serialVersionUID = 1L;
    /**
     * This is the single key used for projects without code scopes.
     */
    public static final String MOCK_CODE_SCOPE = "mock-code-scope";

    public static <T> CodeScopeAware<T> fromValue(T value) {
        LinkedHashMap<String, T> parameter = new LinkedHashMap<>();
        parameter.put(MOCK_CODE_SCOPE, value);
        return new CodeScopeAware<>(parameter);
    }

    /**
     * With duplicate names the later value wins, but the key keeps its first position in the
     * order.
     */
    public static <T> CodeScopeAware<T> fromPairList(PairList<String, T> pairList) {
        LinkedHashMap<String, T> parameter = new LinkedHashMap<>();
        pairList.forEach(pair -> {
            parameter.put(pair.getFirst(), pair.getSecond());
        });
        return new CodeScopeAware<>(parameter);
    }

    public @NonNull T getValue(String codeScope) {
        T value = parameter.get(codeScope);
        // A missing scope and a stored null value both end up here.
        if (value == null) {
            throw new NoSuchElementException("no value for code scope %s found".formatted(codeScope));
        }
        return value;
    }

    /**
     * @return A list of all values.
     */
    public List<T> getValues() {
        // Returns an unmodifiable snapshot in insertion order.
        return parameter.values().stream().toList();
    }

    /**
     * @return A list of the names of all code scopes.
     */
    public List<String> getCodeScopeNames() {
        return parameter.keySet().stream().toList();
    }

    /**
     * @return the value of the mock code scope.
     */
    public @NonNull T getValueForMockCodeScope() {
        // Throws NoSuchElementException for maps built from code scopes that lack this key.
        return getValue(MOCK_CODE_SCOPE);
    }

    public PairList<String, T> toPairList() {
        return PairList.fromMap(parameter);
    }

}
