package com.melnevo.index.findings.sonarlint;

import com.fasterxml.jackson.databind.JsonNode;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.registry.CheckMapping;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Extracts the rules of the SonarLint analyzers of the languages of {@code EAnalysisTool.SONAR_LINT} from their plug-in
 * jars, which the build copies next to this class (see the pom): the metadata of each rule (the {@code <key>.json}
 * files beside the analyzer's {@value #SONAR_WAY_PROFILE}) and the rule keys that were renamed (the
 * {@code DeprecatedRuleKey} annotations of the analyzer's check classes, and the former repository that the analyzer's
 * rules definition gives the rules of the checks without such annotations). The jars are read, not loaded: their
 * classes are no part of the server. They are read once, on first use.
 */
public class SonarLintRulesExtractor {

	/** The analyzer jars by the rule repository of their rules. */
	private static final Map<String, String> ANALYZER_JARS_BY_REPOSITORY = Map.of("java", "sonar-java-plugin.jar",
			"kotlin", "sonar-kotlin-plugin.jar", "php", "sonar-php-plugin.jar", "csharpsquid",
			"sonar-csharp-plugin.jar");

	/** The analyzer's default profile, which lists the rules it enables; its rule metadata lies beside it. */
	private static final String SONAR_WAY_PROFILE = "Sonar_way_profile.json";

	/** The annotation of a check class that names its rule key. */
	private static final String RULE_ANNOTATION = "Lorg/sonar/check/Rule;";

	/** The annotation of a check class that names a former key of its rule. */
	private static final String DEPRECATED_RULE_KEY_ANNOTATION = "Lorg/sonarsource/analyzer/commons/annotations/DeprecatedRuleKey;";

	/** The annotation of a check class that holds several {@link #DEPRECATED_RULE_KEY_ANNOTATION}s. */
	private static final String DEPRECATED_RULE_KEYS_ANNOTATION = "Lorg/sonarsource/analyzer/commons/annotations/DeprecatedRuleKeys;";

	/** The interface of an analyzer's rules definition. */
	private static final String RULES_DEFINITION = "org/sonar/api/server/rule/RulesDefinition";

	/** The class of a rule in a rules definition, whose {@code key()} and {@code addDeprecatedRuleKey} are called. */
	private static final String NEW_RULE = "org/sonar/api/server/rule/RulesDefinition$NewRule";

	/** The analysis group and the quality indicator of the rules by their type. */
	private static final Map<String, List<String>> GROUP_AND_QUALITY_INDICATOR_BY_TYPE = Map.of("BUG",
			List.of("Bugs", "Correctness"), "VULNERABILITY", List.of("Vulnerabilities", "Security"),
			"SECURITY_HOTSPOT", List.of("Security Hotspots", "Security"), "CODE_SMELL",
			List.of("Code Smells", "Code Anomalies"));

	/** The severities of the rules whose findings are red; the other rules of the default profile are yellow. */
	private static final Set<String> RED_SEVERITIES = Set.of("Blocker", "Critical");

	/** The extracted rules, read on first use. */
	private static SonarLintRulesExtractor instance;

	/** The rules by id (repository:key). */
	private final Map<String, CheckMapping> rules = new LinkedHashMap<>();

	/** The current rule ids by the former ids of renamed rules. */
	private final Map<String, String> deprecatedRuleKeys = new HashMap<>();

	/** Constructor, reading all analyzers. */
	private SonarLintRulesExtractor() throws IOException {
		for (Map.Entry<String, String> analyzer : new TreeMap<>(ANALYZER_JARS_BY_REPOSITORY).entrySet()) {
			extract(analyzer.getKey(), Resource.of(SonarLintRulesExtractor.class, analyzer.getValue()));
		}
	}

	/** Returns the extracted rules, reading the analyzers on the first call. */
	private static synchronized SonarLintRulesExtractor getInstance() {
		if (instance == null) {
			try {
				instance = new SonarLintRulesExtractor();
			} catch (IOException e) {
				throw new UncheckedIOException("Could not read the SonarLint analyzers: " + e.getMessage(), e);
			}
		}
		return instance;
	}

	/**
	 * Returns the rules of all analyzers by id (repository:key), each with its analysis group and quality indicator
	 * (by its type) and its default enablement: off unless the analyzer's default profile enables it.
	 */
	public static Map<String, CheckMapping> getRules() {
		return Collections.unmodifiableMap(getInstance().rules);
	}

	/** Returns the current rule ids (repository:key) by the former ids of the rules that were renamed. */
	public static Map<String, String> getDeprecatedRuleKeysMapping() {
		return Collections.unmodifiableMap(getInstance().deprecatedRuleKeys);
	}

	/** Reads the rules and the renamed rule keys of the analyzer jar whose rules are in the given repository. */
	private void extract(String repository, Resource jar) throws IOException {
		TreeMap<String, byte[]> jsonFiles = new TreeMap<>();
		List<String> keysWithoutFormerKeys = new ArrayList<>();
		String formerRepository = null;
		try (ZipInputStream zip = new ZipInputStream(jar.getAsStream())) {
			for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
				String name = entry.getName();
				if (name.endsWith(".json")) {
					jsonFiles.put(name, zip.readAllBytes());
				} else if (name.contains("/checks/") && name.endsWith(".class")) {
					readDeprecatedRuleKeys(repository, zip.readAllBytes(), keysWithoutFormerKeys);
				} else if (name.endsWith(".class") && formerRepository == null) {
					formerRepository = readFormerRepository(zip.readAllBytes());
				}
			}
		}
		// the rules definition gives the rules of the checks without annotated former keys the former repository
		for (String key : formerRepository == null ? List.<String> of() : keysWithoutFormerKeys) {
			deprecatedRuleKeys.put(formerRepository + ":" + key, repository + ":" + key);
		}
		String profile = jsonFiles.keySet().stream().filter(name -> name.endsWith("/" + SONAR_WAY_PROFILE)).findFirst()
				.orElseThrow(() -> new IOException(SONAR_WAY_PROFILE + " not found in " + jar.getName()));
		String folder = profile.substring(0, profile.length() - SONAR_WAY_PROFILE.length());
		Set<String> enabledKeys = new HashSet<>();
		JsonUtils.getObjectMapper().readTree(jsonFiles.get(profile)).path("ruleKeys")
				.forEach(key -> enabledKeys.add(key.asText()));
		for (Map.Entry<String, byte[]> file : jsonFiles.tailMap(folder).entrySet()) {
			String key = StringUtils.stripSuffix(StringUtils.stripPrefix(file.getKey(), folder), ".json");
			if (!file.getKey().startsWith(folder)) {
				break;
			}
			JsonNode rule = JsonUtils.getObjectMapper().readTree(file.getValue());
			// other files of the folder (the profile, a list of rule parameters) have no title
			if (key.contains("/") || !rule.has("title")) {
				continue;
			}
			List<String> groupAndQualityIndicator = GROUP_AND_QUALITY_INDICATOR_BY_TYPE.get(rule.path("type").asText());
			EFindingEnablement enablement = EFindingEnablement.OFF;
			if (enabledKeys.contains(key)) {
				enablement = RED_SEVERITIES.contains(rule.path("defaultSeverity").asText()) ? EFindingEnablement.RED
						: EFindingEnablement.YELLOW;
			}
			String id = repository + ":" + key;
			rules.put(id, new CheckMapping(id, rule.get("title").asText(), groupAndQualityIndicator.get(0),
					groupAndQualityIndicator.get(1), enablement, false));
		}
	}

	/**
	 * Records the former keys that the annotations of the check class name for its rule; adds the key of a rule whose
	 * check class names none to the given list.
	 */
	@SuppressWarnings("unchecked")
	private void readDeprecatedRuleKeys(String repository, byte[] checkClass, List<String> keysWithoutFormerKeys) {
		ClassNode node = new ClassNode();
		new ClassReader(checkClass).accept(node,
				ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
		String key = null;
		List<AnnotationNode> deprecatedKeys = new ArrayList<>();
		for (AnnotationNode annotation : Objects.requireNonNullElse(node.visibleAnnotations,
				List.<AnnotationNode> of())) {
			switch (annotation.desc) {
			case RULE_ANNOTATION -> key = (String) getValue(annotation, "key");
			case DEPRECATED_RULE_KEY_ANNOTATION -> deprecatedKeys.add(annotation);
			case DEPRECATED_RULE_KEYS_ANNOTATION -> deprecatedKeys
					.addAll((List<AnnotationNode>) getValue(annotation, "value"));
			default -> {
				// not about rule keys
			}
			}
		}
		if (key != null && deprecatedKeys.isEmpty()) {
			keysWithoutFormerKeys.add(key);
		}
		for (AnnotationNode deprecatedKey : deprecatedKeys) {
			// without a repository, the former key was one of the rule's own repository
			String formerRepository = Objects.requireNonNullElse((String) getValue(deprecatedKey, "repositoryKey"),
					repository);
			deprecatedRuleKeys.put(formerRepository + ":" + getValue(deprecatedKey, "ruleKey"), repository + ":" + key);
		}
	}

	/**
	 * Returns the former repository that the class, if it is the analyzer's rules definition, gives each rule of the
	 * checks without {@link #DEPRECATED_RULE_KEY_ANNOTATION}s as a former key with the rule's own key. Null for other
	 * classes.
	 */
	private static String readFormerRepository(byte[] classFile) {
		ClassReader reader = new ClassReader(classFile);
		if (!Arrays.asList(reader.getInterfaces()).contains(RULES_DEFINITION)) {
			return null;
		}
		ClassNode node = new ClassNode();
		reader.accept(node, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
		for (MethodNode method : node.methods) {
			for (AbstractInsnNode instruction : method.instructions) {
				// the repository, the rule, its key(), then addDeprecatedRuleKey(repository, key)
				if (isNewRuleCall(instruction, "addDeprecatedRuleKey") && isNewRuleCall(instruction.getPrevious(), "key")
						&& instruction.getPrevious().getPrevious().getPrevious() instanceof LdcInsnNode constant
						&& constant.cst instanceof String formerRepository) {
					return formerRepository;
				}
			}
		}
		return null;
	}

	/** Returns whether the instruction calls the method of the given name on a {@link #NEW_RULE}. */
	private static boolean isNewRuleCall(AbstractInsnNode instruction, String name) {
		return instruction instanceof MethodInsnNode call && call.owner.equals(NEW_RULE) && call.name.equals(name);
	}

	/** Returns the value of the annotation's element with the given name, or null if the element is not given. */
	private static Object getValue(AnnotationNode annotation, String name) {
		// the values alternate between names and values
		for (int i = 0; annotation.values != null && i < annotation.values.size(); i += 2) {
			if (annotation.values.get(i).equals(name)) {
				return annotation.values.get(i + 1);
			}
		}
		return null;
	}
}
