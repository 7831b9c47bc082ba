package de.mirator.reachability.reasoner.engine.drools;

import de.mirator.reachability.conf.ReasonerConfig;
import de.mirator.reachability.util.ExternFileUtil;
import de.mirator.reachability.util.OutputUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.drools.KnowledgeBase;
import org.drools.KnowledgeBaseFactory;
import org.drools.builder.KnowledgeBuilder;
import org.drools.builder.KnowledgeBuilderError;
import org.drools.builder.KnowledgeBuilderFactory;
import org.drools.builder.ResourceType;
import org.drools.io.ResourceFactory;

/**
 * Builds the Drools rule base of a phenotype file.
 */
public final class DroolsUtil {

    private DroolsUtil() {
    }

    /**
     * Generates the rules of the phenotype file, writes them to the REASONING_ENGINE_RULE_SOURCE
     * and compiles them together with the REASONING_ENGINE_DEFAULT_SOURCE.
     *
     * @param phenotypeFile the translation file that {@link WorkingMemoryRuleGenerator} reads
     * @return the knowledge base, or null if the file is missing or the rules do not compile
     */
    public static KnowledgeBase getRules(String phenotypeFile) {
        // This check comes first. Otherwise a missing file would still produce rules that never
        // fire, and those rules would overwrite the rule file.
        if (!ExternFileUtil.isAccessible(phenotypeFile)) {
            OutputUtil.error("[DroolsUtil] No phenotype file at '" + phenotypeFile + "'");
            return null;
        }
        String defaultSource = ReasonerConfig.get("REASONING_ENGINE_DEFAULT_SOURCE");
        String ruleSource = ReasonerConfig.get("REASONING_ENGINE_RULE_SOURCE");
        String rules = new WorkingMemoryRuleGenerator(phenotypeFile).toString();
        try {
            // The builder reads the rules back from this file, so it has to be written before
            // compiling. If the write fails, nothing is compiled.
            Files.write(Paths.get(ruleSource), rules.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            OutputUtil.error("[DroolsUtil] Unable to write rule file '" + ruleSource + "': " + e.getMessage());
            return null;
        }
        OutputUtil.info("Generated rule base '" + ruleSource + "':\n" + rules);

        KnowledgeBuilder builder = KnowledgeBuilderFactory.newKnowledgeBuilder();
        // Both sources go into one builder. An error in either one gives null, never a partial
        // base.
        builder.add(ResourceFactory.newFileResource(defaultSource), ResourceType.DRL);
        builder.add(ResourceFactory.newFileResource(ruleSource), ResourceType.DRL);
        if (builder.hasErrors()) {
            // Every error is logged with its lines before giving up, so one run shows all compile
            // messages.
            for (KnowledgeBuilderError error : builder.getErrors()) {
                OutputUtil.error("[DroolsUtil] " + error.getMessage() + " at lines " + Arrays.toString(error.getLines()));
            }
            return null;
        }
        KnowledgeBase base = KnowledgeBaseFactory.newKnowledgeBase();
        base.addKnowledgePackages(builder.getKnowledgePackages());
        return base;
    }
}
