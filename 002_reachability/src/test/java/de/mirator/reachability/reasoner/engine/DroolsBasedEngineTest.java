/*
 * Runs a DroolsBasedEngine inside a ReasonerAgent over the message broker. Sensor readings go onto
 * the internal sensor topic, and the tests then wait for group statuses on the result topic, for
 * log lines, or for the contents of the properties file. Before each test the reasoner properties
 * file is rewritten from the bytes read once before the class, and a fresh agent is started, so
 * property changes pushed by one test do not reach the next. After the class the file is written
 * back. A property change counts only once the engine's answer arrives on the properties result
 * topic.
 */
package de.mirator.reachability.reasoner.engine;

import static de.mirator.reachability.AgentTestSupport.await;
import static de.mirator.reachability.AgentTestSupport.awaitLog;
import static de.mirator.reachability.AgentTestSupport.orderAndAwait;
import static de.mirator.reachability.AgentTestSupport.send;
import static de.mirator.reachability.AgentTestSupport.startAgent;
import static de.mirator.reachability.AgentTestSupport.subscribe;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.mirator.livingplace.messaging.activemq.wrapper.LPSubscriber;
import de.mirator.reachability.AgentTestSupport;
import de.mirator.reachability.conf.MainConfig;
import de.mirator.reachability.reasoner.ReasonerAgent;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

public class DroolsBasedEngineTest {

    /**
     * The id through which start and stop orders reach this agent.
     */
    private static final String ID = "ReachabilityAgent_Reasoner_DroolsBasedEngine";
    private static final File PROPERTIES = new File("resource/reasoner/reasoner.properties");
    /**
     * Original bytes of the properties file. Both the per-test setup and the class teardown write
     * them back, undoing what changeProperty persisted.
     */
    private static byte[] properties;

    private LPSubscriber results;
    /**
     * True once the setup start succeeded. A test that stops the agent itself clears it, so
     * stopEngine does not order a second stop.
     */
    private boolean running;

    @ClassRule
    public static final ExternalResource BROKER = AgentTestSupport.broker();

    @BeforeClass
    public static void keepProperties() throws Exception {
        properties = Files.readAllBytes(PROPERTIES.toPath());
    }

    @AfterClass
    public static void restoreProperties() throws Exception {
        Files.write(PROPERTIES.toPath(), properties);
    }

    @Before
    public void startEngine() throws Exception {
        // Capture begins before the agent exists, so log checks can also match start-up lines such
        // as the rule-base message the first test waits for.
        AgentTestSupport.captureLog();
        Files.write(PROPERTIES.toPath(), properties);
        // The subscription is made before the agent starts, so no status published during start-up
        // is missed.
        results = subscribe(MainConfig.get("REACHABILITY_AGENT_RESULT_TOPIC"));
        // The new agent is not kept in a variable; it is started afterwards by its id.
        new ReasonerAgent(new DroolsBasedEngine());
        running = startAgent(ID);
        assertTrue(running);
    }

    @After
    public void stopEngine() throws Exception {
        if (running) {
            orderAndAwait("stop", ID, "STOPPED");
        }
        // This runs whether or not the agent was still running, so every test releases its result
        // subscription.
        results.disconnect();
    }

    private static void sense(String dimension, double value) throws Exception {
        // Each reading carries one value under key "0" with Size 1. Because value is a double, a
        // bed value of 1 is sent as 1.0.
        send(MainConfig.get("INTERNAL_SENSOR_DATA_TOPIC"), "{\"Name\":\"RSDFAdapter\",\"Dimension\":\"" + dimension
                + "\",\"Values\":{\"0\":" + value + "},\"Size\":1}");
    }

    /** Senses the bed (0 empty, 1 occupied), the living room and 14:30. */
    private static void senseAtHome(int bed) throws Exception {
        sense("bed", bed);
        sense("location", 3);
        sense("time", 143005);
    }

    /**
     * Each "GROUP=STATUS" becomes a quoted JSON pair; for example FAMILY=BUSY becomes
     * "FAMILY":"BUSY". All pairs go to a single await on the result subscriber with a 5 s limit,
     * and a non-null answer counts as success.
     */
    private boolean awaitStatus(String... groupStatus) throws Exception {
        String[] texts = new String[groupStatus.length];
        for (int i = 0; i < groupStatus.length; i++) {
            texts[i] = "\"" + groupStatus[i].replace("=", "\":\"") + "\"";
        }
        return await(results, 5000, texts) != null;
    }

    private static void changeProperty(String key, String value) throws Exception {
        // The result subscription is opened before the change is sent, so the engine's answer
        // cannot arrive unseen. It is disconnected again after one answer.
        LPSubscriber pushed = subscribe(MainConfig.get("REACHABILITY_PROPERTIES_RESULT_TOPIC"));
        send(MainConfig.get("REACHABILITY_PROPERTIES_TOPIC"), "{\"Type\":\"REASONER\",\"ServiceStateReference\":"
                + "\"DroolsBasedEngine\",\"Properties\":{\"" + key + "\":\"" + value + "\"}}");
        // The change counts only when an answer naming DroolsBasedEngine arrives within 10 s.
        assertNotNull(await(pushed, 10000, "DroolsBasedEngine"));
        pushed.disconnect();
    }

    /**
     * Wraps the given rules in a phenotype that imports BedStates and loads the bed dimension. It
     * returns the temp file path, and the file is deleted when the JVM exits.
     */
    private static String phenotype(String rules) throws Exception {
        File file = File.createTempFile("phenotype", ".xml");
        file.deleteOnExit();
        Files.write(file.toPath(), ("<configuration><imports><import>BedStates</import></imports><declarations>"
                + "<load dimension=\"bed\"/></declarations><rules>" + rules + "</rules></configuration>").getBytes("UTF-8"));
        return file.getPath();
    }

    @Test
    public void rulesTurnTheLatestSensorDataIntoStatuses() throws Exception {
        // Readings are sent only after the rule base has been built.
        assertTrue(awaitLog("Generated rule base", 1000));
        senseAtHome(1);
        assertTrue(awaitStatus("FAMILY=DO_NOT_DISTURB", "FRIENDS=AVAILABLE", "OTHERS=DO_NOT_DISTURB", "WORK=NOT_CALCULATED"));
        // Only the bed reading changes. Location and time stay as sent before, so the new statuses
        // follow from the latest bed value alone.
        sense("bed", 0);
        assertTrue(awaitStatus("FAMILY=AVAILABLE", "FRIENDS=AVAILABLE", "OTHERS=BUSY", "WORK=AVAILABLE"));
    }

    @Test
    public void feedbackOverridesTheRulesForAWhile() throws Exception {
        // The value 2000 matches the sleep below. After that time FAMILY must fall back from the
        // feedback to the rule result.
        changeProperty("REASONING_ENGINE_MIND_FEEDBACK", "2000");
        senseAtHome(0);
        assertTrue(awaitStatus("FAMILY=AVAILABLE"));
        // Feedback on the agent topic sets FAMILY directly. OTHERS is expected as BUSY alongside
        // it.
        send(MainConfig.get("REACHABILITY_AGENT_TOPIC"), "{\"Group\":\"FAMILY\",\"Status\":\"UNAVAILABLE\"}");
        assertTrue(awaitStatus("FAMILY=UNAVAILABLE", "OTHERS=BUSY"));
        Thread.sleep(2000);
        assertTrue(awaitStatus("FAMILY=AVAILABLE"));
    }

    @Test
    public void aNewPhenotypeReloadsTheRulesAndABrokenOneIsRefused() throws Exception {
        senseAtHome(0);
        assertTrue(awaitStatus("FAMILY=AVAILABLE"));
        // In this phenotype an empty bed gives FAMILY BUSY and an occupied bed gives UNAVAILABLE.
        String second = phenotype("<group name=\"FAMILY\">"
                + "<state name=\"BUSY\"><condition dimension=\"bed\" value=\"BedStates.EMPTY\"/></state>"
                + "<state name=\"UNAVAILABLE\"><condition dimension=\"bed\" value=\"BedStates.OCCUPIED\"/></state></group>");
        changeProperty("RULE_PHENOTYPE_FILE", second);
        // No reading is sent after the reload, so BUSY can only come from facts already in working
        // memory.
        assertTrue("facts kept", awaitStatus("FAMILY=BUSY"));

        // The unclosed condition text cannot be compiled. The engine must refuse it and log a
        // reset to the previous file.
        changeProperty("RULE_PHENOTYPE_FILE", phenotype("<group name=\"FAMILY\"><state name=\"AVAILABLE\">"
                + "<condition>SensorData( broken ==</condition></state></group>"));
        assertTrue(awaitLog("Reseted the property 'RULE_PHENOTYPE_FILE' to '" + second + "'", 1000));
        // The path is expected in properties-file escaping, with backslashes doubled and colons
        // escaped. For example, C:\t\p.xml appears as C\:\\t\\p.xml.
        assertTrue(new String(Files.readAllBytes(PROPERTIES.toPath()), "UTF-8").contains(second.replace("\\", "\\\\").replace(":", "\\:")));
        sense("bed", 1);
        // An occupied bed maps to UNAVAILABLE only under the second phenotype, which shows the
        // refused file left those rules in place.
        assertTrue("old rules kept", awaitStatus("FAMILY=UNAVAILABLE"));
    }

    @Test
    public void anEngineWithoutRulesStopsAndTakesRulesLater() throws Exception {
        // Stops the agent from setup. running stays true, because a new agent is started under the
        // same id below and teardown stops that one.
        assertTrue(orderAndAwait("stop", ID, "STOPPED"));
        // ISO-8859-1 maps every byte to one char and back, so all bytes other than the replaced
        // path are written unchanged.
        Files.write(PROPERTIES.toPath(), new String(properties, "ISO-8859-1")
                .replace("resource/reasoner/phenotype.xml", "resource/reasoner/missing.xml").getBytes("ISO-8859-1"));
        new ReasonerAgent(new DroolsBasedEngine());
        assertTrue(startAgent(ID));
        assertTrue(orderAndAwait("stop", ID, "STOPPED"));
        // The stop dump shows REASONER as undefined when no phenotype could be loaded.
        assertTrue(awaitLog("<REASONER>\tundefined", 1000));

        // The properties file still names the missing phenotype, so this agent also starts without
        // rules.
        new ReasonerAgent(new DroolsBasedEngine());
        assertTrue(startAgent(ID));
        senseAtHome(1);
        changeProperty("RULE_PHENOTYPE_FILE", "resource/reasoner/phenotype.xml");
        // The readings are sent again after the rules are loaded. FAMILY must then reach the same
        // DO_NOT_DISTURB as with an occupied bed in the first test.
        senseAtHome(1);
        assertTrue(awaitStatus("FAMILY=DO_NOT_DISTURB"));
    }

    @Test
    public void stopDumpsTheEngineAndUnregisters() throws Exception {
        // Subscribed before the stop, so the unregistration message is not missed.
        LPSubscriber registry = subscribe(MainConfig.get("REACHABILITY_REGISTRY_TOPIC"));
        senseAtHome(1);
        assertTrue(awaitStatus("FAMILY=DO_NOT_DISTURB"));
        assertTrue(orderAndAwait("stop", ID, "STOPPED"));
        // The agent is already stopped, so teardown must not order another stop.
        running = false;
        assertNotNull(await(registry, 5000, "\"MessageType\":\"UNREGISTER\"", "DroolsBasedEngine"));
        registry.disconnect();
        // On stop the engine dumps its properties, facts, globals with ACCESS_KEY masked, statuses
        // and numbered rule-text lines to the log.
        assertTrue(awaitLog("RULE_PHENOTYPE_FILE = resource/reasoner/phenotype.xml", 1000));
        assertTrue(awaitLog("<de.mirator.reachability.sensor.SensorData>\tRSDFAdapter bed {0=1.0}", 1000));
        assertTrue(awaitLog("<ACCESS_KEY>\t********", 1000));
        assertTrue(awaitLog("<FAMILY>\tDO_NOT_DISTURB", 1000));
        assertTrue(awaitLog("<3>    package rule.base.calcResult", 1000));
    }
}
