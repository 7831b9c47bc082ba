/*
 * Checks the Drools rule text that WorkingMemoryRuleGenerator builds from a phenotype XML file,
 * read back through toString. generate writes the XML to a temp file first. conditions cuts out
 * one named rule's text between when and then, so a single rule can be compared exactly. The cases
 * cover imports, loads, plain and alternative conditions, negations and raw code; dropping parts
 * that cannot be resolved; and a file that does not exist.
 */
package de.mirator.reachability.reasoner.engine.drools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class WorkingMemoryRuleGeneratorTest {

    private static String generate(String phenotype) throws Exception {
        File file = File.createTempFile("phenotype", ".xml");
        file.deleteOnExit();
        Files.write(file.toPath(), phenotype.getBytes("UTF-8"));
        return new WorkingMemoryRuleGenerator(file.getPath()).toString();
    }

    /** The conditions of one generated rule, between when and then. */
    private static String conditions(String rules, String rule) {
        // The closing quote in the search keeps "FAMILY BUSY" from matching a longer rule name. If
        // the rule is absent, indexOf gives -1 and substring throws
        // StringIndexOutOfBoundsException. The +4 below skips the word when.
        String body = rules.substring(rules.indexOf("rule \"" + rule + "\""));
        return body.substring(body.indexOf("when") + 4, body.indexOf("then")).trim();
    }

    @Test
    public void translatesConditionsAlternativesNegationsAndCode() throws Exception {
        String rules = generate("<configuration>"
                + "<imports><import>BedStates</import><import package=\"java.util\">List</import></imports>"
                + "<declarations><load dimension=\"bed\"/><load variable=\"$t\" dimension=\"time\">SensorData( value &gt; 0 )</load></declarations>"
                + "<rules><group name=\"FAMILY\">"
                + "<state name=\"AVAILABLE\"><condition dimension=\"bed\" value=\"2\"/><condition dimension=\"time\" value=\"3\"/></state>"
                + "<state name=\"BUSY\"><condition><alternative dimension=\"bed\" value=\"BedStates.EMPTY\"/>"
                + "<alternative>eval(true)</alternative></condition></state>"
                + "<state name=\"UNAVAILABLE\"><condition isNegation=\"true\"><condition dimension=\"bed\" value=\"1\"/>"
                + "<condition><code>eval($t.getValue() &gt; 1)\nignored</code></condition></condition></state>"
                + "</group><group name=\"WORK\"><state name=\"BUSY\"><code>\n when\n   eval(true)\n\n then\n</code></state>"
                + "</group></rules></configuration>");

        // An import without a package is resolved into the enumeration package, while an explicit
        // package attribute is used as given.
        assertTrue(rules.contains("import de.mirator.reachability.sensor.enumeration.BedStates\n"));
        assertTrue(rules.contains("import java.util.List\n"));
        assertTrue(rules.contains("global DroolsBasedEngine REASONER;\nglobal java.lang.Long ACCESS_KEY;\n"));
        // The disabled Default rule binds every load. A load without a variable is named $ plus
        // its dimension and gets a dimension pattern; a load with a body uses that body as its
        // pattern.
        assertTrue(rules.contains("rule \"Default\"\n    enabled false\n    when\n"
                + "        $bed: SensorData( dimension == ReasonerDimension.bed )\n        $t: SensorData( value > 0 )\n    then\nend\n"));
        assertTrue(rules.contains("rule \"Default FAMILY\" extends \"Default\"\n    enabled false\n"));
        // Two conditions in one state become two patterns on separate lines. Plain numeric values
        // are compared as written.
        assertEquals("SensorData(dimension == ReasonerDimension.bed, value == 2)\n"
                + "        SensorData(dimension == ReasonerDimension.time, value == 3)", conditions(rules, "FAMILY AVAILABLE"));
        // Alternatives are joined with or inside parentheses. An enum constant value becomes its
        // ordinal cast to double.
        assertEquals("(SensorData(dimension == ReasonerDimension.bed, value == (double) BedStates.EMPTY.ordinal()) or eval(true))",
                conditions(rules, "FAMILY BUSY"));
        // A negated condition wraps its nested conditions, joined by and, in not. Only the code
        // text before the newline is kept, so "ignored" is dropped.
        assertEquals("not (SensorData(dimension == ReasonerDimension.bed, value == 1) and eval($t.getValue() > 1))",
                conditions(rules, "FAMILY UNAVAILABLE"));
        assertTrue(rules.contains("REASONER.setReachabilityStatus(ReachabilityGroup.FAMILY, ReachabilityStatus.UNAVAILABLE, ACCESS_KEY);"));
        // A status with no state in the group still gets a rule, whose condition eval(false) never
        // matches.
        assertEquals("eval(false)", conditions(rules, "FAMILY DO_NOT_DISTURB"));
        // A state given as code takes that code with its lines trimmed and blank lines removed,
        // and extends its group's default rule.
        assertTrue(rules.contains("rule \"WORK BUSY\" extends \"Default WORK\"\n        when\n        eval(true)\n        then\nend\n"));
    }

    @Test
    public void leavesOutWhatItCannotTranslate() throws Exception {
        String rules = generate("<configuration>"
                + "<imports><import>NoSuchStates</import></imports>"
                + "<declarations><load dimension=\"bed\"/><load variable=\"$x\" dimension=\"nowhere\"/><load dimension=\"bed\"/><load/></declarations>"
                + "<rules><group name=\"FAMILY\">"
                + "<state name=\"AVAILABLE\"><condition dimension=\"nowhere\" value=\"1\"/></state>"
                + "<state name=\"BUSY\"><condition><bogus/></condition></state>"
                + "</group><group name=\"NOBODY\"><state name=\"BUSY\"><condition>eval(true)</condition></state></group>"
                + "</rules></configuration>");

        // An import that cannot be resolved is left out.
        assertFalse(rules.contains("NoSuchStates"));
        // A load of an unknown dimension is left out, together with its variable.
        assertFalse(rules.contains("$x"));
        // Split with limit -1 keeps trailing empty parts, so the number of parts minus one counts
        // occurrences; "a$bed:b" gives 2 parts, so the count is 1. The duplicate bed load and the
        // empty load must add nothing.
        assertEquals(1, rules.split("\\$bed:", -1).length - 1);
        // A condition on an unknown dimension or with an unknown element makes the whole state
        // never fire, rather than being dropped.
        assertEquals("eval(false)", conditions(rules, "FAMILY AVAILABLE"));
        assertEquals("eval(false)", conditions(rules, "FAMILY BUSY"));
        // The NOBODY group is left out entirely, so its eval(true) never appears.
        assertFalse(rules.contains("eval(true)"));
    }

    @Test
    public void aMissingFileGivesRulesThatNeverFire() {
        String rules = new WorkingMemoryRuleGenerator("resource/no/such/phenotype.xml").toString();
        // A missing file raises nothing and still yields rule text. eval(false) is counted with
        // the same split trick as above.
        assertEquals(20, rules.split("eval\\(false\\)", -1).length - 1);
    }
}
