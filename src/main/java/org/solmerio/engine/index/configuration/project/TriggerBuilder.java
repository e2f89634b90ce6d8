package org.solmerio.engine.index.configuration.project;

import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.index.configuration.analyses.CodeScopeAware;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.core.step.AnalysisStepParameter;
import org.solmerio.engine.index.core.trigger.ESchedulingParameter;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.core.trigger.ETriggerCost;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Allows to create a trigger description. It also provides convenience
 * methods for adding block parameters.
 */
public class TriggerBuilder {
	
	private final String blockName;
	
	/**
	 * Keeps insertion order and allows the same name more than once, so multi-valued parameters
	 * appear as repeated name=value lines.
	 */
	private final PairList<String, String> blockParameters = new PairList<>();

	/**
	 * An EnumMap iterates in enum declaration order, so scheduling lines come out in that order;
	 * setting a parameter again overwrites it.
	 */
	private final Map<ESchedulingParameter, String> schedulingParameters = new EnumMap<>(ESchedulingParameter.class);
	
	/**
	 * Renaming the same source index twice keeps only the last target.
	 */
	private final Map<String, String> indexRenameMap = new HashMap<>();
	
	/** Constructor. */
	public TriggerBuilder(String blockName) {
		this.blockName = blockName;
	}
	
	/** Constructor which sets the concurrency type for the trigger. */
	public TriggerBuilder(String blockName, ETriggerConcurrency concurrency) {
		this.blockName = blockName;
		// The concurrency must not be null, since its enum name is stored as the value.
		setSchedulingParameter(ESchedulingParameter.CONCURRENCY, concurrency.name());
	}

	/** Constructor */
	public TriggerBuilder(Class<?> processorClass) {
		this(processorClass.getName());
	}
	
	/** Constructor which sets the concurrency type for the trigger. */
	public TriggerBuilder(Class<?> processorClass, ETriggerConcurrency concurrency) {
		this(processorClass.getName(), concurrency);
	}

	/** Adds a block parameter with the given name and value. */
	public TriggerBuilder addBlockParameter(String name, String value) {
		blockParameters.add(name, value);
		return this;
	}

	/** Adds a block parameter whose name is composed of the given parameter and attribute. */
	public TriggerBuilder addBlockParameter(String parameter, String attribute, String value) {
		// For example, parameter "input" and attribute "include" give the name "input.include".
		blockParameters.add(parameter + "." + attribute, value);
		return this;
	}

	/** Adds a parameter for each value in the given collection. */
	public TriggerBuilder addBlockParameters(String name, Collection<String> values) {
		for (String value : values) {
			addBlockParameter(name, value);
		}
		return this;
	}
	
	/** Adds a parameter for each value, named by the given parameter and attribute. */
	public TriggerBuilder addBlockParameters(String parameter, String attribute, Collection<String> values) {
		addBlockParameters(parameter + "." + attribute, values);		
		return this;
	}
	
	/** Adds all key-value pairs of the given pair list as parameter to the given block parameter. */
	public TriggerBuilder addPairListBlockParameter(String firstName, String secondName, PairList<String, String> values) {
		// Names alternate per pair, e.g. first=a, second=b, first=c, second=d, so the position of
		// each line pairs the values up again.
		for (int i = 0; i < values.size(); i++) {
			addBlockParameter(firstName, values.getFirst(i));
			addBlockParameter(secondName, values.getSecond(i));
		}
		return this;
	}
	
	/** Adds all elements from the parameter to the given parameterName */
	public TriggerBuilder addPairListStepParameter(String parameterName, PairList<String, String> values) {
		for (int i = 0; i < values.size(); i++) {
			addBlockParameter(parameterName, AnalysisStepParameter.buildParameterPair(values.getFirst(i), values.getSecond(i)));
		}
		return this;
	}
	
	/** Converts the parameter to a pairlist and adds them to the analysis description. */
	public TriggerBuilder addCodeScopeAwareParameter(String parameterName, CodeScopeAware<String> value) {
		return addPairListStepParameter(parameterName, value.toPairList());
	}
	
	/** Converts the collection separate with semicolon parameter to a pairlist and adds them to the analysis description. */
	public TriggerBuilder addCodeScopeAwareCollectionParameter(String parameterName, CodeScopeAware<Collection<String>> value) {
		// The i-th code scope name is paired with the i-th value list; each list is joined by ';',
		// e.g. ["a", "b"] becomes "a;b".
		for (int i = 0; i < value.parameter().size(); i++) {
			String collectionString = String.join(";", value.getValues().get(i));
			addBlockParameter(parameterName, AnalysisStepParameter.buildParameterPair(value.getCodeScopeNames().get(i), collectionString));
		}
		return this;
	}
	
	/** Sets the given scheduling parameter. */
	public TriggerBuilder setSchedulingParameter(ESchedulingParameter name, String value) {
		schedulingParameters.put(name, value);
		return this;
	}
	
	/** Sets the cost of the trigger as scheduling parameter. */
	public TriggerBuilder setCost(ETriggerCost cost) {
		return setSchedulingParameter(ESchedulingParameter.COST, cost.name());
	}
	
	/** Adds the given index to the rename map. */
	public TriggerBuilder renameIndex(String from, String to) {
		indexRenameMap.put(from, to);
		return this;
	}
	
	/** Builds a trigger description.
	 */
	public String toTriggerDescription() {
		// The layout is a "#!" header with the block name, then one line per block parameter, then
		// scheduling lines, then rename lines.
		StringBuilder builder = new StringBuilder();
		builder.append("#!" + blockName + "\n");
		for (int i = 0; i < blockParameters.size(); i++) {
			builder.append(blockParameters.getFirst(i) + "=" + blockParameters.getSecond(i) + "\n");
		}
		for (Map.Entry<ESchedulingParameter, String> entry : schedulingParameters.entrySet()) {
			builder.append("#!scheduling:" + entry.getKey().getParameterName() + "=" + entry.getValue() + "\n");
		}
		// Sorted so the description does not depend on HashMap iteration order.
		for (String key : CollectionUtils.sort(indexRenameMap.keySet())) {
			builder.append("#!rename:" + key + "=" + indexRenameMap.get(key) + "\n");
		}
		return builder.toString();
	}
	
	@Override
	public String toString() {
		return toTriggerDescription();
	}
	
	/** Returns the last part of the block name. */
	public String getSimpleBlockName() {
		return getSimpleBlockName(blockName);
	}
	
	private static String getSimpleBlockName(String blockName) {
		// For example, "org.foo.Bar" gives "Bar"; for a nested class the name still contains '$'.
		return StringUtils.getLastPart(blockName, '.');
	}

	/** Get the simple block name of the given {@link Class}. */
	public static String getSimpleBlockName(Class<?> processorClass) {
		return getSimpleBlockName(processorClass.getName());
	}
	
	/** Builds a trigger name based on prefix and blockName. */
	public static String buildTriggerName(String prefix, String blockName) {
		return StringUtils.surroundWith("-", prefix, blockName);
	}
	
	/**
	 * Adds the given timestamp as block parameter if the validated timestamp is positive.
	 */
	public void addTimestampBlockParameter(String name, String timestamp) throws ConnectorValidationException {
		// A value that does not validate throws; a result of zero or less adds no parameter at
		// all.
		long validatedTimestamp = ConnectorUtils.validateTimestamp(timestamp);
		if (validatedTimestamp > 0) {
			addBlockParameter(name, String.valueOf(validatedTimestamp));
		}
	}
}
